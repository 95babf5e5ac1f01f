/*
 * A no-argument callback that finishes the given activity and then calls onCancel on the pay
 * client with the stored message. If m__m is set and isRedirect(0) returns true,
 * invocationDispatch handles the call instead.
 */
package com.dalvivex.sdk.platform.module.pay.google.core

import android.app.Activity
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector

/**
 * 关闭 Activity 并取消支付。
 */
class FinishAndCancelPayAction(
    private val activity: Activity,
    private val googlePayClient: GooglePayClient,
    private val msg: String,
) : () -> Unit {
    companion object {
        @JvmField
        var m__m: RuntimeDirector? = null
    }

    override fun invoke() {
        val director = m__m
        if (director != null && director.isRedirect(0)) {
            director.invocationDispatch(0, this, *ArrayHelper.EMPTY)
        } else {
            activity.finish()
            googlePayClient.onCancel(msg)
        }
    }
}
