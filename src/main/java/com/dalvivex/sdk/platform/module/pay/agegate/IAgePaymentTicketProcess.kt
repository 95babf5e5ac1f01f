package com.dalvivex.sdk.platform.module.pay.agegate

import com.landaRen.support.http.APIException

/** What a purchase does with the answer of its age-gate ticket check. */
interface IAgePaymentTicketProcess {
    /** The ticket was accepted: the purchase goes on. */
    fun continuePaymentTicketProcess()

    fun continueErrorProcess(e: APIException)
}
