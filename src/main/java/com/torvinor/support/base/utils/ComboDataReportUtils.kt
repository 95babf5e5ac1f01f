/*
 * Keeps account and role info in companion properties and builds a map for invoke, callback and
 * invokeReturn actions. Each getter, setter and method first asks the static RuntimeDirector
 * whether its slot (0 to 6) is redirected. If so, it returns the dispatched result instead of
 * running its own body.
 */
package com.torvinor.support.base.utils

import android.text.TextUtils
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector

@Deprecated("旧invoke/invokeReturn上报")
class ComboDataReportUtils {

    companion object {
        @JvmField
        var m__m: RuntimeDirector? = null

        const val ACTION_INVOKE = "invoke"
        const val ACTION_CALLBACK = "callback"
        const val ACTION_INVOKE_RETURN = "invokeReturn"

        /**
         * Starts as an empty mutable map. setAccount assigns through this setter, so slot 1 can
         * still intercept even when slot 4 does not.
         */
        var accountInfo: Map<String, Any>? = mutableMapOf()
            get() {
                m__m?.let { director ->
                    if (director.isRedirect(0)) {
                        // The cast checks only that the result is a Map or null, because the
                        // generic types are erased at runtime.
                        @Suppress("UNCHECKED_CAST")
                        return director.invocationDispatch(0, this, *ArrayHelper.EMPTY) as Map<String, Any>?
                    }
                }
                return field
            }
            set(value) {
                m__m?.let { director ->
                    if (director.isRedirect(1)) {
                        director.invocationDispatch(1, this, value)
                        return
                    }
                }
                field = value
            }

        /**
         * Starts as an empty string, which report treats the same as null.
         */
        var roleInfo: String? = ""
            get() {
                m__m?.let { director ->
                    if (director.isRedirect(2)) {
                        return director.invocationDispatch(2, this, *ArrayHelper.EMPTY) as String?
                    }
                }
                return field
            }
            set(value) {
                m__m?.let { director ->
                    if (director.isRedirect(3)) {
                        director.invocationDispatch(3, this, value)
                        return
                    }
                }
                field = value
            }

        fun setAccount(data: Map<String, Any>?) {
            m__m?.let { director ->
                if (director.isRedirect(4)) {
                    director.invocationDispatch(4, this, data)
                    return
                }
            }
            accountInfo = data
        }

        fun setRole(data: String?) {
            m__m?.let { director ->
                if (director.isRedirect(5)) {
                    director.invocationDispatch(5, this, data)
                    return
                }
            }
            roleInfo = data
        }

        fun report(action: String, funcName: String, params: String? = null, result: String? = null) {
            // 旧invoke/invokeReturn上报，已失效，不再执行。
            m__m?.let { director ->
                if (director.isRedirect(6)) {
                    director.invocationDispatch(6, this, action, funcName, params, result)
                    return
                }
            }
            // For example, report("invoke", "login", null, "ok") gives function=login,
            // action=invoke and result=ok, with no parameters key.
            val map = mutableMapOf<String, Any?>("function" to funcName, "action" to action)
            params?.let { map["parameters"] = it }
            result?.let { map["result"] = it }
            // account is added only for a non-null, non-empty map, and role only for a non-empty
            // string, so the default values add neither.
            if (!accountInfo.isNullOrEmpty()) {
                map["account"] = accountInfo
            }
            if (!TextUtils.isEmpty(roleInfo)) {
                map["role"] = roleInfo
            }
        }
    }
}
