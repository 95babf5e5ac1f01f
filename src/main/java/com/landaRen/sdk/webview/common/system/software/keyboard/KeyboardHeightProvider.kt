package com.landaRen.sdk.webview.common.system.software.keyboard

import android.app.Activity
import android.graphics.Rect
import android.view.ViewTreeObserver

/**
 * Measures the soft keyboard of a window that is not resized for it: on each layout it compares
 * the visible part of the window with the whole, and tells the observer when that changes.
 */
class KeyboardHeightProvider(private val activity: Activity) : ViewTreeObserver.OnGlobalLayoutListener {

    private var observer: OnKeyboardChangedListener? = null
    private var lastHeightDiff = 0
    private var started = false

    fun start() {
        if (!started) {
            activity.window.decorView.viewTreeObserver.addOnGlobalLayoutListener(this)
            started = true
        }
    }

    fun close() {
        if (started) {
            activity.window.decorView.viewTreeObserver.removeOnGlobalLayoutListener(this)
            started = false
        }
        observer = null
    }

    fun setKeyboardHeightObserver(observer: OnKeyboardChangedListener?) {
        this.observer = observer
    }

    override fun onGlobalLayout() {
        val root = activity.window.decorView
        val visible = Rect()
        root.getWindowVisibleDisplayFrame(visible)
        val heightDiff = (root.height - visible.bottom).coerceAtLeast(0)
        if (heightDiff == lastHeightDiff) {
            return
        }
        lastHeightDiff = heightDiff
        // Less than a fifth of the window is taken as system bars, not a keyboard.
        val shown = heightDiff > root.height / 5
        observer?.onChange(shown, visible.left, visible.top, if (shown) heightDiff else 0)
    }
}
