package com.landaren.combo.plugin.ui

import com.landaren.combo.base.IInvokeCallback
import org.json.JSONObject

/**
 * One element of a replaceable interface: its text, whether it shows, and what a click on it
 * does (invoked with the click's parameters and an optional answer).
 */
class ComboElement(
    val id: String,
    val invocation: (JSONObject, IInvokeCallback?) -> Unit,
    var text: String,
    var visible: Boolean,
    var icon: String?,
) {
    var type: Int = 0
}
