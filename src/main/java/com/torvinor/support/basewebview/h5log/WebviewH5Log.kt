package com.torvinor.support.basewebview.h5log

import com.torvinor.framework.utils.ComboLog
import org.json.JSONObject

/**
 * Reports web view events: the event, the web view's name and type, and its data.
 */
object WebviewH5Log {

    fun h5Report(event: String, name: String?, data: Map<*, *>, type: WebviewType) {
        val json = JSONObject(data).put("webview_name", name ?: "").put("webview_type", type.name)
        ComboLog.i("h5 report $event: $json")
    }
}
