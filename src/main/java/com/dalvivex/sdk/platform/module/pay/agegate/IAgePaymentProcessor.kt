package com.dalvivex.sdk.platform.module.pay.agegate

import com.landaRen.support.http.APIException

/**
 * Processor interface for handling age gate status in payment flow.
 */
interface IAgePaymentProcessor {
    /** Continue normal payment processing */
    fun continuePaymentProcess()

    /** Continue processing restricted users */
    fun continueAgeGateRestrict(e: APIException, payload: String)

    /** Continue processing VPC flow */
    fun continueAgeGateNeedVPC(e: APIException, payload: String)

    /** Continue processing Alert flow */
    fun continueAgeGateNeedAssurance(
        e: APIException,
        context: PaymentAgeGateWebContext
    )

    /** Continue processing a BR payment that was forbidden */
    fun continueBrPaymentForbidden(
        e: APIException,
        context: PaymentAgeGateWebContext
    )

    /** Continue error handling */
    fun continueErrorProcess(e: APIException)
}
