package com.landaren.combo.trace

import com.torvinor.framework.utils.ComboLog
import org.json.JSONObject

/** The SDK's event and alarm log: each entry is written to the log as one JSON line. */
object H5LogProxy {

    @JvmStatic
    fun recordEvent(event: Map<String, Any?>) {
        ComboLog.i("h5log event ${JSONObject(event)}")
    }

    @JvmStatic
    fun alarm(code: Int, msg: String, extra: Map<String, Any?>) {
        ComboLog.w("h5log alarm $code $msg ${JSONObject(extra)}")
    }
}
