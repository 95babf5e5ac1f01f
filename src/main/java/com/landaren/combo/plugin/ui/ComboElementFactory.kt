/*
 * Builds a ComboElement from its parts, with type left at 0.
 */
package com.landaren.combo.plugin.ui

import com.landaren.combo.base.IInvokeCallback
import org.json.JSONObject

object ComboElementFactory {

    /**
     * Passes its arguments straight to the constructor.
     */
    fun baseElement(
        id: String,
        invocation: (JSONObject, IInvokeCallback?) -> Unit,
        text: String,
        visible: Boolean,
        icon: String?,
    ): ComboElement = ComboElement(id, invocation, text, visible, icon)
}
