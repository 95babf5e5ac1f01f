/*
 * Shows a loading cover over the current activity and later removes it. show adds, on the UI
 * thread, a dimmed full-screen layer with a centred spinner, and close removes it. The two share
 * only a weak reference to that layer, so the event does not keep a closed activity's views alive.
 */
package com.dalvivex.sdk.platform.coordinator

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.landaren.combo.plugin.ui.ComboUIEvent
import com.torvinor.openapi.ComboApplication
import java.lang.ref.WeakReference

/**
 * The default "Common.Loading" interface: a spinner over the screen in front, on a dimmed
 * background that takes the touches, until it is closed.
 */
class SimpleLoadingUIEvent : ComboUIEvent(ID) {

    private var shown: WeakReference<FrameLayout>? = null

    override fun show() {
        val activity: Activity = ComboApplication.getCurrentActivity() ?: return
        activity.runOnUiThread {
            // A cover that is still attached means a show is already in effect, so showing again
            // adds no second layer.
            if (shown?.get()?.parent != null) return@runOnUiThread
            val cover = FrameLayout(activity).apply {
                setBackgroundColor(Color.argb(0x66, 0, 0, 0))
                // Being clickable, the cover takes the touches, so the screen beneath cannot be
                // used while it is up.
                isClickable = true
                addView(ProgressBar(activity), FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER
                ))
            }
            activity.addContentView(cover, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            ))
            shown = WeakReference(cover)
        }
    }

    override fun close() {
        // Closing when nothing is shown, or after the layer has been collected, does nothing.
        val cover = shown?.get() ?: return
        shown = null
        // The removal is posted to the cover's own queue, so it runs on the UI thread whichever
        // thread calls close.
        cover.post { (cover.parent as? ViewGroup)?.removeView(cover) }
    }

    companion object {
        const val ID = "Common.Loading"
    }
}
