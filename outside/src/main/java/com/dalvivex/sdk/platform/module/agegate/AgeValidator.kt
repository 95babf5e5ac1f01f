/*
 * Interprets age-gate results from network responses and builds the text shown in age-verification
 * dialogs. ageCheck and ageCheckTicket look at a BaseResponse and its HTTP headers, then pick
 * exactly one continuation on the supplied processor. The age-gate payload and time used by those
 * continuations come from two custom headers. getValidationTips turns a time in seconds into a
 * localized date inside a string resource and highlights that date. It falls back to a fixed,
 * region-dependent message when the dialog type needs no time or when formatting fails. Each of
 * the six methods first consults the shared m__m director and hands the call to it when it reports
 * a redirect for that method's index.
 */
package com.dalvivex.sdk.platform.module.agegate

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import com.torvinor.support.base.UIConfigCenter
import com.landaRen.support.http.APIException
import com.landaRen.support.utils.LogUtils
import com.landaRen.support.utils.StringUtils
import com.landaren.combo.common.BaseResponse
import com.landaren.combo.language.MultiLangManager
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.landaren.platform.account.oversea.sdk.manager.callback.AgeGateConfirmDialogType
import com.dalvivex.sdk.platform.PassportOSHelper
import com.dalvivex.sdk.platform.common.utils.DateUtils
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.entity.AccountEntity
import com.dalvivex.sdk.platform.trace.MDKOSTracker
import okhttp3.Headers
import java.util.TimeZone

/**
 * Holds no state besides m__m; results leave only through processor callbacks, toasts or return
 * values.
 */
object AgeValidator {

    /**
     * Compared against response.retCode in ageCheck once a response is known not to be successful.
     */
    const val RET_CODE_MA_PENDING = -701
    const val RET_CODE_THIRD_PARTY_REG = -703
    /**
     * Header names read from the response headers; the payload is the opaque value forwarded to
     * the dialog, entity or third-party registration.
     */
    const val X_RPC_AGE_GATE_PAYLOAD = "X-Rpc-Age_gate_payload"
    const val X_RPC_AGE_GATE_TIME = "X-Rpc-Age_gate_time"
    /**
     * Substituted whenever the time header is absent, so callers always receive a non-null time
     * string.
     */
    const val DEFAULT_TIME_STRING = ""

    // Hotfix patch redirect
    @JvmField
    var m__m: RuntimeDirector? = null

    /**
     * The callback runs only when the response carries a non-empty payload header. Otherwise the
     * method traces the event and shows the generic network toast, and the registration flow
     * simply stops there.
     */
    private fun onThirdPartyRegister(headers: Headers?, continueThirdPartyRegister: (String) -> Unit) {
        val director = m__m
        // Index 2 identifies this method to the director; when it redirects, it receives the same
        // arguments and the body below is skipped.
        if (director != null && director.isRedirect(2)) {
            director.invocationDispatch(2, this, headers, continueThirdPartyRegister)
            return
        }
        val ageGatePayload = headers?.get(X_RPC_AGE_GATE_PAYLOAD)
        if (ageGatePayload.isNullOrEmpty()) {
            MDKOSTracker.traceAgeGate(2, 13)
            ReplaceableUIManager.showToast(MultiLangManager.getString("http_unknow_host"))
        } else {
            MDKOSTracker.traceAgeGate(2, 1)
            continueThirdPartyRegister(ageGatePayload)
        }
    }

    fun ageCheck(
        headers: Headers?,
        response: BaseResponse<*>?,
        needReactiveAccount: Boolean,
        needGrantDevice: Boolean,
        account: AccountEntity? = null,
        ageLoginProcessor: IAgeLoginProcessor
    ) {
        val director = m__m
        if (director != null && director.isRedirect(0)) {
            director.invocationDispatch(
                0,
                this,
                headers,
                response,
                needReactiveAccount,
                needGrantDevice,
                account,
                ageLoginProcessor
            )
            return
        }
        when {
            // A null response only shows a toast: no processor method is called, so the caller's
            // flow does not continue.
            response == null -> ReplaceableUIManager.showToast(MultiLangManager.getString("http_unknow_host"))
            response.isSuccess() -> {
                // Reactivation takes priority over device granting; it continues with no age data
                // and ignores the headers entirely.
                if (needReactiveAccount) {
                    ageLoginProcessor.continueLoginProcess(null)
                } else if (needGrantDevice) {
                    val ageGatePayload = headers?.get(X_RPC_AGE_GATE_PAYLOAD)
                    val ageGateTime = headers?.get(X_RPC_AGE_GATE_TIME)
                    if (ageGatePayload.isNullOrEmpty()) {
                        ageLoginProcessor.continueLoginProcess(null)
                    } else {
                        ageLoginProcessor.continueLoginProcess(
                            AgeEntity(
                                ageGateTime ?: DEFAULT_TIME_STRING,
                                ageGatePayload,
                                false
                            )
                        )
                    }
                } else {
                    val ageGatePayload = headers?.get(X_RPC_AGE_GATE_PAYLOAD)
                    val ageGateTime = headers?.get(X_RPC_AGE_GATE_TIME)
                    // With no payload header there is no age gate to show, so login proceeds as if
                    // unchecked.
                    if (ageGatePayload.isNullOrEmpty()) {
                        ageLoginProcessor.continueLoginProcess(null)
                    } else {
                        MDKOSTracker.traceAgeGate(2, 1)
                        ageLoginProcessor.continueShowAgeGateDialog(
                            ageGatePayload,
                            ageGateTime ?: DEFAULT_TIME_STRING
                        )
                    }
                }
            }
            response.retCode == RET_CODE_MA_PENDING -> {
                // The account is reported as blocked before the pending dialog opens; it is null
                // when the caller relied on the default argument.
                AgeGateLifecycleManager.onAgeGateBlocked(account)
                ageLoginProcessor.continueShowMaPendingDialog()
            }
            response.retCode == RET_CODE_THIRD_PARTY_REG -> {
                // The lambda only adapts the processor method to the single-argument callback that
                // onThirdPartyRegister expects.
                onThirdPartyRegister(headers) { ageGatePayload ->
                    ageLoginProcessor.continueThirdPartyRegister(ageGatePayload)
                }
            }
            else -> ageLoginProcessor.continueErrorProcess(APIException(response.retCode, response.message()))
        }
    }

    /**
     * A simpler variant for ticket logins: there is no header handling and no special return
     * codes, only success, error or the null-response toast.
     */
    fun ageCheckTicket(headers: Headers?, response: BaseResponse<*>?, ageLoginTicketProcessor: IAgeLoginTicketProcessor) {
        val director = m__m
        if (director != null && director.isRedirect(1)) {
            director.invocationDispatch(1, this, headers, response, ageLoginTicketProcessor)
            return
        }
        when {
            response == null -> ReplaceableUIManager.showToast(MultiLangManager.getString("http_unknow_host"))
            response.isSuccess() -> ageLoginTicketProcessor.continueLoginTicketProcess()
            else -> {
                ageLoginTicketProcessor.continueErrorProcess(APIException(response.retCode, response.message()))
            }
        }
    }

    fun getValidationTips(time: String): CharSequence {
        val director = m__m
        if (director != null && director.isRedirect(3)) {
            return director.invocationDispatch(3, this, time) as CharSequence
        }
        // Treats the one-argument form as the pending-parental-consent case, with no age-gate
        // version.
        return getValidationTips(time, AgeGateConfirmDialogType.PENDING_PARENTAL_CONSENT, null)
    }

    fun getValidationTips(time: String, confirmDialogType: AgeGateConfirmDialogType, ageGateVersion: String?): CharSequence {
        val director = m__m
        if (director != null && director.isRedirect(4)) {
            return director.invocationDispatch(
                4,
                this,
                time,
                confirmDialogType,
                ageGateVersion
            ) as CharSequence
        }
        // These two dialog types never show a date, so the time argument is ignored for them.
        if (confirmDialogType == AgeGateConfirmDialogType.NO_BIRTHDAY ||
            confirmDialogType == AgeGateConfirmDialogType.NO_PERMISSION
        ) {
            return getValidationTipsWithoutTime(confirmDialogType, ageGateVersion)
        }
        return try {
            // The time is read as seconds and scaled to milliseconds, so "1700000000" becomes
            // 1700000000000. A non-numeric string makes toLong throw, which lands in the catch
            // below.
            val timeStamp = time.toLong() * 1000
            // The date is formatted in the device's default time zone, using the SDK's configured
            // language.
            val dateString = DateUtils.safeDateFormatLocale(timeStamp, TimeZone.getDefault(), SdkConfig.getInstance().lang)
            val template = OSTools.getString("account_age_verify_content")
            val content = StringUtils.safeFormat(template, dateString)
            val spanString = SpannableStringBuilder()
            spanString.append(content)
            // Only the first occurrence of the date is coloured. If the formatted content does not
            // contain the date, indexOf returns -1, setSpan rejects the range, and the catch
            // supplies the fallback text.
            spanString.setSpan(
                ForegroundColorSpan(UIConfigCenter.Colors.WARNING_TEXT),
                content.indexOf(dateString),
                content.indexOf(dateString) + dateString.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            spanString
        } catch (th: Throwable) {
            LogUtils.e("AgeGate getValidationTips error", th)
            getValidationTipsWithoutTime(confirmDialogType, ageGateVersion)
        }
    }

    /**
     * Chooses a string-resource key from the platform's age-gate region, the dialog type and the
     * version, then returns the resolved text unstyled.
     */
    private fun getValidationTipsWithoutTime(confirmDialogType: AgeGateConfirmDialogType, ageGateVersion: String?): String {
        val director = m__m
        if (director != null && director.isRedirect(5)) {
            return director.invocationDispatch(5, this, confirmDialogType, ageGateVersion) as String
        }
        var key = "account_age_verify_content_without_time"
        // A missing platform or region becomes an empty string, which matches none of the region
        // checks and keeps the default key.
        val ageGateType = PassportOSHelper.passportPlatform()?.ageGateType ?: ""
        // The region comparison ignores case. For "us", only NO_BIRTHDAY and NO_PERMISSION get
        // their own keys; every other type keeps the default.
        if (ageGateType.equals("us", true)) {
            when (confirmDialogType) {
                AgeGateConfirmDialogType.NO_BIRTHDAY -> {
                    key = "account_age_verify_content_no_birthday_us"
                }
                AgeGateConfirmDialogType.NO_PERMISSION -> {
                    key = "account_age_verify_content_no_permission_us"
                }
                else -> {}
            }
        } else {
            // Outside "us", NO_PERMISSION always keeps the default key. For example, region "br"
            // with version "2" and type NO_BIRTHDAY resolves to the br_v2 key.
            if (confirmDialogType != AgeGateConfirmDialogType.NO_PERMISSION) {
                if (ageGateType.equals("br", true) && ageGateVersion == "2") {
                    key = "account_age_verify_content_without_time_br_v2"
                } else if (ageGateType.equals("br", true)) {
                    key = "account_age_verify_content_without_time_br"
                } else if (ageGateType.equals("eu", true)) {
                    key = "account_age_verify_content_without_time_br_v2"
                }
            }
        }
        return OSTools.getString(key)
    }

}
