package com.dalvivex.sdk.platform.trace

import com.landaren.combo.trace.H5LogProxy

/** The platform's traces to the SDK's event log: each with its trace type, step and data. */
object MDKOSTracker {

    /**
     * A step of the payment restriction dialog of [type] (1 purchase blocked, 2 age assurance):
     * 1 shown, 3 cancelled, 4 appeal opened, 5 verification opened.
     */
    @JvmStatic
    fun tracePaymentRestrict(type: Int, stage: Int) {
        H5LogProxy.recordEvent(mapOf("event" to "payment_restrict", "type" to type, "stage" to stage))
    }

    @JvmStatic
    fun trackPay(type: Int, step: Int, data: Map<String, Any>) = track("pay", type, step, data)

    @JvmStatic
    fun trackListAppPayPlat(type: Int, step: Int, data: Map<String, Any>) = track("list_app_pay_plat", type, step, data)

    @JvmStatic
    fun trackExternalOffer(type: Int, step: Int, data: Map<String, Any>) = track("external_offer", type, step, data)

    private fun track(name: String, type: Int, step: Int, data: Map<String, Any>) {
        H5LogProxy.recordEvent(mapOf("trace" to name, "type" to type, "step" to step) + data)
    }
}
