package com.landaRen.sdk.webview.common.system.software.keyboard

/**
 * Told when the soft keyboard shows or hides: the visible area's left and top, and the height
 * that the keyboard covers.
 */
interface OnKeyboardChangedListener {
    fun onChange(shown: Boolean, left: Int, top: Int, heightDiff: Int)
}
