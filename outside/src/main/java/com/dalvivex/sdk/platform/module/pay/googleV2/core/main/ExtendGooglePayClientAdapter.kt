/*
 * Turns the outcome of a Google Play payment request into callbacks on the wrapped client. A
 * success closes the activity and passes the result string to onSuccess. An error is first offered
 * to processPayResultAPI when it is an APIException; otherwise it is reported as a cancel or a
 * failure. When a special case is claimed, a web page, dialog, age-gate flow or token prompt is
 * shown, and the client hears of the cancel only once that UI ends.
 */
package com.dalvivex.sdk.platform.module.pay.googleV2.core.main

import android.app.Activity
import android.text.TextUtils
import com.android.billingclient.api.BillingClient
import com.torvinor.module.platform.TokenInvalidAction
import com.torvinor.module.platform.utils.PlatformTools
import com.landaRen.support.http.APIException
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.dialog.OneButtonDialog
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.dalvivex.sdk.platform.common.OSException
import com.dalvivex.sdk.platform.common.http.NoContextSubscriber
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.constants.Icon
import com.dalvivex.sdk.platform.module.other.passport.VerifyWebManager
import com.dalvivex.sdk.platform.module.pay.agegate.PaymentAgeValidator
import java.io.Serializable

class ExtendGooglePayClientAdapter(
    @JvmField val client: ExtendGooglePayClient
) : Serializable {

    /**
     * Each call returns a new subscriber bound to the given activity, so the activity it finishes
     * is the one passed here.
     */
    fun getPayResultSubscriber(activity: Activity): NoContextSubscriber<String> {
        return object : NoContextSubscriber<String>() {

            override fun call(t: String) {
                activity.finish()
                client.onSuccess(t)
            }

            override fun handleOnError(e: Throwable?) {
                var processFlag = false
                // Stays -999 for any error that is not an APIException, including a null error,
                // and is passed to onFailure as is.
                var code = -999
                when (e) {
                    is APIException -> {
                        code = e.code
                        // True means the handler now owns finishing the activity and notifying the
                        // client, so the generic path below is skipped.
                        processFlag = processPayResultAPI(activity, e, e.describe)
                    }
                }

                if (!processFlag) {
                    // A null error or null message becomes an empty string.
                    var msg = e?.message ?: ""

                    activity.finish()
                    // A user-cancelled billing launch is reported as a cancel when the config enables it
                    if (ConfigCenter.prodConfig().getConfig()["enable_google_cancel_callback"] == true &&
                        e is OSException && e.code == BillingClient.BillingResponseCode.USER_CANCELED && TextUtils.equals(e.message, "Launching billing failed | user canceled")) {
                        msg = "Launching billing failed | user canceled"
                        client.onCancel(msg)
                    } else {
                        client.onFailure(client.getErrMsg(e), msg, code)
                    }
                }
            }
        }
    }

    /**
     * Branches are tried in order, so an error matching several predicates is handled only by the
     * first; false means nothing was shown and the caller reports the error itself.
     */
    private fun processPayResultAPI(activity: Activity, e: APIException, msg: String?): Boolean {
        return when {
            // Account type 3 skips the pay-limit page and falls through to the later checks.
            e.isPayLimit4Janpan() && SdkConfig.getInstance().currentAccountEntity.type != 3 -> {
                VerifyWebManager.openJapanPayLimitWeb { action ->
                    when (action) {
                        is VerifyWebManager.LoadWebAction.LoadSuccess -> {
                            activity.finish()
                            client.onCancel(msg)
                        }
                        is VerifyWebManager.LoadWebAction.LoadFailed -> {
                            ReplaceableUIManager.showToast(PlatformTools.getString("list_token_request_fail"))
                            activity.finish()
                            client.onCancel(msg)
                        }
                        is VerifyWebManager.LoadWebAction.TokenInvalid -> {
                            when {
                                // A finishing or destroyed activity cannot host the token prompt,
                                // so the cancel is reported at once without it.
                                activity.isFinishing || activity.isDestroyed -> {
                                    client.onCancel(msg)
                                }
                                else -> {
                                    val tokenInvalidMsg = OSTools.getString("token_invalid")
                                    TokenInvalidAction.invoke(activity, tokenInvalidMsg) {
                                        activity.finish()
                                        client.onCancel(msg)
                                    }
                                }
                            }
                        }
                    }
                }
                true
            }
            e.isPayRisk() || e.isSpecificRisk() || e.isAi() -> {
                // Declared before it is built so the lambdas below can refer to it; the two button
                // callbacks and the cancel listener all dismiss it, finish the activity and report
                // a cancel with the same message.
                var dialog: OneButtonDialog? = null
                dialog = OneButtonDialog(
                    activity,
                    {
                        dialog?.dismiss()
                        activity.finish()
                        client.onCancel(msg)
                    },
                    { _, _ ->
                        dialog?.dismiss()
                        activity.finish()
                        client.onCancel(msg)
                    },
                    "",
                    Icon.getIconPath("sdk/img/nav_close_default.png"),
                    msg,
                    OSTools.getString("tips_button_confirm")
                ).apply {
                    setOnCancelListener {
                        dialog?.dismiss()
                        activity.finish()
                        client.onCancel(msg)
                    }
                    show()
                }
                true
            }
            e.isAgeGateNeedVPC() || e.isAgeGateRestrict() || PaymentAgeValidator.isDirectAgeGateFlowActive(e) -> {
                // Only a callback is registered here; the activity stays open and no cancel is
                // reported until that callback runs.
                PaymentAgeValidator.setAgeGateFlowCallback {
                    activity.finish()
                    client.onCancel(msg)
                }
                true
            }
            // A null or empty message skips this branch, so the error falls to the generic failure
            // path.
            e.isTokenInvalidWhenPay() && !msg.isNullOrEmpty() -> {
                TokenInvalidAction.invoke(activity, msg) {
                    activity.finish()
                    client.onCancel(msg)
                }
                // Returns true from the whole method, matching what the branch value would give.
                return true
            }
            else -> false
        }
    }
}
