package com.dalvivex.sdk.platform.trace

import com.landaren.combo.trace.H5LogProxy

/** The platform's traces to the SDK's event log: each with its trace type, step and data. */
object MDKOSTracker {

    @JvmStatic
    fun trackPay(type: Int, step: Int, data: Map<String, Any>) = track("pay", type, step, data)

    @JvmStatic
    fun trackListAppPayPlat(type: Int, step: Int, data: Map<String, Any>) = track("list_app_pay_plat", type, step, data)

    private fun track(name: String, type: Int, step: Int, data: Map<String, Any>) {
        H5LogProxy.recordEvent(mapOf("trace" to name, "type" to type, "step" to step) + data)
    }
}
