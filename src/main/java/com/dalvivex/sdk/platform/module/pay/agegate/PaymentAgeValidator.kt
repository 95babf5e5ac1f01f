/*
 * Routes a payment or ticket response to the matching processor callback, based on its return code
 * and the age-gate response headers. It also holds the little shared state the age-gate flow
 * needs. ageCheck checks success first, then the retCode. Codes 148 and 149 forward the raw
 * payload header, 153 and 154 need a context built from both headers, and other codes become
 * errors. One process-wide callback, set through setAgeGateFlowCallback, is run by endAgeGateFlow,
 * which loadTicket calls when its request emits a result or fails.
 */
package com.dalvivex.sdk.platform.module.pay.agegate

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan

import com.torvinor.support.base.UIConfigCenter
import com.landaRen.support.http.APIException
import com.landaRen.support.utils.LogUtils
import com.landaRen.support.utils.StringUtils
import com.landaren.combo.common.BaseResponse
import com.landaren.combo.language.MultiLangManager
import com.landaren.combo.net.rxadapter.Result
import com.landaren.combo.support.ToastUtils
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.entity.AgeTicketEntity
import com.dalvivex.sdk.platform.module.pay.PayModel

import okhttp3.Headers

import rx.Subscriber

object PaymentAgeValidator {

    /**
     * Header names read by ageCheck and getPaymentAgeGateWebContext; OkHttp matches header names
     * case-insensitively.
     */
    const val X_RPC_AGE_GATE_PAYLOAD = "X-Rpc-Age_gate_payload"
    const val X_RPC_AGE_GATE_TYPE = "X-Rpc-Age_gate_type"

    @JvmField
    var mCallback: () -> Unit = {}

    const val INVALID_AGE_GATE_EMAIL = -4205 // 无效的年龄授权邮箱

    const val PARENT_EMAIL_RESEND_TOO_MANY = -4203 // 发送邮件过于频繁

    const val AGE_GATE_NEED_VPC = 148 // 当前账号需要获得监护人孩子权限才可继续进行操作

    const val AGE_GATE_RESTRICT = 149 // 孩子权限未授权或者授权过程中 | 当被点击重新发送邮件

    const val AGE_GATE_NEED_ASSURANCE = 153 // 年龄保证授权流程中
    const val AGE_GATE_BR_FORBIDDEN = 154 // 风控拦截流程

    const val STATUS_PARENT_REQUIRED = 3
    const val STATUS_PARENT_PENDING = 4

    /**
     * 校验支付年龄
     */
    fun ageCheck(headers: Headers?, baseResponse: BaseResponse<*>?, agePaymentProcessor: IAgePaymentProcessor) {

        // Inside run the processor's methods are called unqualified, and return@run leaves
        // ageCheck without calling any of them.
        agePaymentProcessor.run {
            // A null response calls no processor method and only shows the localized unknown-host
            // toast.
            baseResponse?.let {
                if (it.isSuccess) {
                    continuePaymentProcess() // 继续支付流程
                } else {
                    if (it.retCode == AGE_GATE_NEED_VPC) {
                        val payload = headers?.get(X_RPC_AGE_GATE_PAYLOAD)
                        // An absent or empty payload ends the check with no callback; a blank
                        // payload such as "  " still passes here, unlike in
                        // getPaymentAgeGateWebContext.
                        if (payload.isNullOrEmpty()) {
                            return@run
                        }
                        continueAgeGateNeedVPC(APIException(it.retCode, it.message()), payload)
                    } else if (it.retCode == AGE_GATE_RESTRICT) {
                        val payload = headers?.get(X_RPC_AGE_GATE_PAYLOAD)
                        if (payload.isNullOrEmpty()) {
                            return@run
                        }
                        continueAgeGateRestrict(APIException(it.retCode, it.message()), payload)
                    } else if (it.retCode == AGE_GATE_NEED_ASSURANCE || it.retCode == AGE_GATE_BR_FORBIDDEN) {
                        val exception = APIException(it.retCode, it.message())
                        val context = getPaymentAgeGateWebContext(headers)
                        if (context == null) {
                            continueErrorProcess(exception)
                        } else if (it.retCode == AGE_GATE_NEED_ASSURANCE) {
                            continueAgeGateNeedAssurance(exception, context)
                        } else {
                            continueBrPaymentForbidden(exception, context)
                        }
                    } else {
                        continueErrorProcess(APIException(it.retCode, it.message()))
                    }
                }
            } ?: ToastUtils.show(MultiLangManager.getString("http_unknow_host"))
        }
    }

    fun getPaymentAgeGateWebContext(headers: Headers?): PaymentAgeGateWebContext? {
        // Null unless both headers exist and hold a non-whitespace character; the type header is
        // read only after the payload passes.
        val payload = headers?.get(X_RPC_AGE_GATE_PAYLOAD)?.takeIf { it.isNotBlank() } ?: return null
        val ageGateType = headers?.get(X_RPC_AGE_GATE_TYPE)?.takeIf { it.isNotBlank() } ?: return null
        return PaymentAgeGateWebContext(payload = payload, ageGateType = ageGateType)
    }

    /**
     * Thin delegate to PaymentAgeGateFlow; no checks are added here.
     */
    fun showAgeGateNeedAssurance(
        e: APIException,
        context: PaymentAgeGateWebContext
    ) {
        PaymentAgeGateFlow.showAgeAssurance(e, context)
    }

    fun showBrPaymentForbidden(
        e: APIException,
        context: PaymentAgeGateWebContext
    ) {
        PaymentAgeGateFlow.showPaymentBlocked(e, context)
    }

    fun isDirectAgeGateFlowActive(e: APIException): Boolean {
        return PaymentAgeGateFlow.isHandling(e)
    }

    fun cancelDirectAgeGateFlow() {
        PaymentAgeGateFlow.cancelActiveFlow()
    }

    /**
     * 校验票据
     */
    fun ageCheckTicket(headers: Headers?, baseResponse: BaseResponse<*>?, agePaymentTicketProcess: IAgePaymentTicketProcess) {
        // Unlike ageCheck, no return code is special here: every failure, age-gate codes included,
        // goes to continueErrorProcess.
        agePaymentTicketProcess.run {
            baseResponse?.let {
                if (it.isSuccess) {
                    continuePaymentTicketProcess() // 继续支付流程
                } else {
                    continueErrorProcess(APIException(it.retCode, it.message()))
                }
            } ?: ToastUtils.show(MultiLangManager.getString("http_unknow_host"))
        }
    }

    /**
     * 加载票据
     */
    fun loadTicket(payModel: PayModel, code: Int, payload: String) {
        // The response body is never inspected; the callback fires on a result or an error alike,
        // and code only appears in the error log.
        val onFinish: () -> Unit = { endAgeGateFlow() }
        payModel.ageLoadTicket(payload).subscribe(object : Subscriber<Result<BaseResponse<AgeTicketEntity>>>() {
            override fun onCompleted() {
            }

            override fun onError(e: Throwable) {
                LogUtils.e("AgeGate loadTicket error, code: $code", e)
                onFinish()
            }

            override fun onNext(result: Result<BaseResponse<AgeTicketEntity>>) {
                onFinish()
            }
        })
    }

    /**
     * 设置邮件流程回调
     */
    fun setAgeGateFlowCallback(callback: () -> Unit) {
        // Replaces any earlier callback, so only one is registered at a time.
        mCallback = callback
    }

    /**
     * 结束邮件流程回调
     */
    fun endAgeGateFlow() {
        mCallback.invoke()
    }

    fun getConfirmTips(parentEmail: String): CharSequence {
        return try {
            // Colours the first occurrence of the email. If the email is missing, indexOf gives -1
            // and setSpan throws; an empty email makes a zero-length exclusive span, which Android
            // rejects. Either way the catch returns the unformatted template.
            val str = StringUtils.safeFormat(OSTools.getString("payment_age_gate_email_confirm_description"), parentEmail)
            SpannableStringBuilder().also { spannableString ->
                spannableString.append(str)
                spannableString.setSpan(
                    ForegroundColorSpan(UIConfigCenter.Colors.TITLE_TEXT),
                    str.indexOf(parentEmail),
                    str.indexOf(parentEmail) + parentEmail.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        } catch (e: Throwable) {
            LogUtils.e("AgeGate getConfirmTips error", e)
            OSTools.getString("payment_age_gate_email_confirm_description")
        }
    }

}
