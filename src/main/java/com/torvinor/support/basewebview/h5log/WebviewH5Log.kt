package com.torvinor.support.basewebview.h5log

import com.landaren.combo.trace.H5LogProxy

/**
 * Reports web view events to the SDK's event log: the event, the web view's name and type, and
 * its data.
 */
object WebviewH5Log {

    fun h5Report(event: String, name: String?, data: Map<*, *>, type: WebviewType) {
        val entry = HashMap<String, Any?>()
        data.forEach { (key, value) -> entry[key.toString()] = value }
        entry["event"] = event
        entry["webview_name"] = name
        entry["webview_type"] = type.name
        H5LogProxy.recordEvent(entry)
    }
}
