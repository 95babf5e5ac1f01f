package com.dalvivex.sdk.platform.common.utils

import com.landaren.combo.trace.H5LogProxy

/** Log lines of the platform code for the SDK's event log: attributes plus one message. */
object KibanaDataReportUtils {

    @JvmStatic
    fun create(): MutableMap<String, Any?> = HashMap()

    @JvmStatic
    fun handleMessage(attributes: MutableMap<String, Any?>, message: String?) {
        attributes["message"] = message ?: ""
        H5LogProxy.recordEvent(attributes)
    }
}
