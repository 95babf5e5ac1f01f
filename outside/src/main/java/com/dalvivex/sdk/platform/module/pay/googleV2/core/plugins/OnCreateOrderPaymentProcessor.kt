/*
 * Routes the result of a create-order request through the age-gate outcomes of
 * IAgePaymentProcessor. The success path passes the response data to the callback with an empty
 * map, and every other path reports the exception to the error handler. The need-VPC and restrict
 * paths report first and then load a ticket for the error code and payload, while the assurance
 * and forbidden paths show their web page first and then report.
 */
package com.dalvivex.sdk.platform.module.pay.googleV2.core.plugins

import com.landaRen.support.http.APIException
import com.landaren.combo.common.BaseResponse
import com.dalvivex.sdk.platform.entity.CreateOrderEntity
import com.dalvivex.sdk.platform.module.pay.PayModel
import com.dalvivex.sdk.platform.module.pay.agegate.IAgePaymentProcessor
import com.dalvivex.sdk.platform.module.pay.agegate.PaymentAgeGateWebContext
import com.dalvivex.sdk.platform.module.pay.agegate.PaymentAgeValidator
import com.dalvivex.sdk.platform.module.pay.googleV2.core.ICreateOrderComponent

internal class OnCreateOrderPaymentProcessor(
    private val callback: ICreateOrderComponent.ICallback,
    private val response: BaseResponse<CreateOrderEntity>,
    val handler: CreateOrderErrorHandler,
    val payModel: PayModel
) : IAgePaymentProcessor {
    /**
     * Requires the response data to be non-null, since the !! throws a NullPointerException before
     * the callback runs.
     */
    override fun continuePaymentProcess() {
        callback.onSuccess(
            mapOf(),
            response.data!!
        )
    }

    /**
     * Reports the error before loading the ticket, so the handler has the failure by the time the
     * ticket step begins.
     */
    override fun continueAgeGateNeedVPC(e: APIException, payload: String) {
        handler.onError(e)
        PaymentAgeValidator.loadTicket(
            payModel,
            e.code,
            payload
        )
    }

    /**
     * Runs the same steps as the need-VPC path, so a change to one branch probably needs the same
     * change in the other.
     */
    override fun continueAgeGateRestrict(e: APIException, payload: String) {
        handler.onError(e)
        PaymentAgeValidator.loadTicket(
            payModel,
            e.code,
            payload
        )
    }

    /**
     * Shows the page first, which is the reverse of the ticket branches.
     */
    override fun continueAgeGateNeedAssurance(e: APIException, context: PaymentAgeGateWebContext) {
        PaymentAgeValidator.showAgeGateNeedAssurance(e, context)
        handler.onError(e)
    }

    override fun continueBrPaymentForbidden(e: APIException, context: PaymentAgeGateWebContext) {
        PaymentAgeValidator.showBrPaymentForbidden(e, context)
        handler.onError(e)
    }

    /**
     * Used for errors that need no age-gate step, so it only reports.
     */
    override fun continueErrorProcess(e: APIException) {
        handler.onError(e)
    }
}
