package com.dalvivex.sdk.platform.trace

import com.landaren.combo.trace.H5LogProxy

/** The platform SDK's tracking points, written to the SDK's event log. */
object MDKOSTracker {

    /**
     * A step of the payment restriction dialog of [type] (1 purchase blocked, 2 age assurance):
     * 1 shown, 3 cancelled, 4 appeal opened, 5 verification opened.
     */
    @JvmStatic
    fun tracePaymentRestrict(type: Int, stage: Int) {
        H5LogProxy.recordEvent(mapOf("event" to "payment_restrict", "type" to type, "stage" to stage))
    }

    /** A step of a payment, of the pay trace [type]: 6 order asked for, 7 order created, ... */
    @JvmStatic
    fun trackPay(type: Int, step: Int, data: Map<String, Any>) = track("pay", type, step, data)

    /** A step of the listAppPayPlat request and its dispatch. */
    @JvmStatic
    fun trackListAppPayPlat(type: Int, step: Int, data: Map<String, Any>) = track("list_app_pay_plat", type, step, data)

    /** A step of the external offer flow. */
    @JvmStatic
    fun trackExternalOffer(type: Int, step: Int, data: Map<String, Any>) = track("external_offer", type, step, data)

    private fun track(event: String, type: Int, step: Int, data: Map<String, Any>) {
        H5LogProxy.recordEvent(mapOf("event" to event, "type" to type, "stage" to step) + data)
    }
}
