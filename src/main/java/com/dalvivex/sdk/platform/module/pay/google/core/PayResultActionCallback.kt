/*
 * Reacts to the result of loading the verify web page. Every handled outcome finishes the activity
 * and cancels the payment with the stored message. A failed load shows a toast first. An invalid
 * token shows a prompt through TokenInvalidAction, whose follow-up FinishAndCancelPayAction does
 * the finish and the cancel. If m__m is set and isRedirect(0) returns true, the action goes to
 * invocationDispatch and none of this runs.
 */
package com.dalvivex.sdk.platform.module.pay.google.core

import android.app.Activity
import com.torvinor.module.platform.TokenInvalidAction
import com.torvinor.module.platform.utils.PlatformTools
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.module.other.passport.VerifyWebManager

/**
 * 验证网页加载结果回调：关闭 Activity 并取消支付，登录态失效时先提示用户。
 */
internal class PayResultActionCallback(
    private val activity: Activity,
    private val googlePayClient: GooglePayClient,
    private val msg: String,
) : (VerifyWebManager.LoadWebAction) -> Unit {
    companion object {
        @JvmField
        var m__m: RuntimeDirector? = null
    }

    override fun invoke(action: VerifyWebManager.LoadWebAction) {
        val director = m__m
        if (director != null && director.isRedirect(0)) {
            director.invocationDispatch(0, this, action)
        } else {
            // Any other LoadWebAction subtype falls to the empty branch, which leaves the activity
            // open and sends no cancel.
            when (action) {
                is VerifyWebManager.LoadWebAction.LoadSuccess -> {
                    activity.finish()
                    googlePayClient.onCancel(msg)
                }

                is VerifyWebManager.LoadWebAction.LoadFailed -> {
                    ReplaceableUIManager.showToast(
                        PlatformTools.getString("list_token_request_fail")
                    )
                    activity.finish()
                    googlePayClient.onCancel(msg)
                }

                is VerifyWebManager.LoadWebAction.TokenInvalid -> {
                    // The prompt needs a live activity. If the activity is already finishing or
                    // destroyed, only the cancel is sent, so the payment still ends with a result.
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        TokenInvalidAction.invoke(
                            activity,
                            OSTools.getString("token_invalid"),
                            FinishAndCancelPayAction(
                                activity,
                                googlePayClient,
                                msg,
                            )
                        )
                    } else {
                        googlePayClient.onCancel(msg)
                    }
                }

                else -> Unit
            }
        }
    }
}
