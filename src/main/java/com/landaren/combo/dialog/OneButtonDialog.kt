/*
 * Builds a small white message dialog entirely in code: a close-icon row, an optional title, the
 * message and one button, stacked vertically. The dialog does not dismiss itself on any click. The
 * button calls onButton and the icon calls onClose, so closing is left to those callbacks.
 */
package com.landaren.combo.dialog

import android.app.Activity
import android.app.Dialog
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.torvinor.framework.utils.ComboLog

/**
 * A message with one button and a close icon (top right, the image at [iconPath] in the assets).
 * The button runs [onButton]; the icon runs [onClose] with this dialog and the icon.
 */
class OneButtonDialog(
    activity: Activity,
    private val onButton: () -> Unit,
    private val onClose: (Dialog, View) -> Unit,
    title: String?,
    iconPath: String,
    message: String?,
    buttonText: String
) : Dialog(activity) {

    init {
        val density = activity.resources.displayMetrics.density
        // Converts dp to whole pixels by truncation; at density 2.75, dp(24) is 66 px.
        fun dp(v: Int) = (v * density).toInt()
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(12), dp(20), dp(16))
            setBackgroundColor(Color.WHITE)
        }
        val close = ImageView(activity).apply {
            contentDescription = "close"
            // A missing or unreadable icon is only logged. The result is an empty 24 dp target
            // that still takes clicks.
            try {
                activity.assets.open(iconPath).use { setImageBitmap(BitmapFactory.decodeStream(it)) }
            } catch (e: Exception) {
                ComboLog.w("no close icon at $iconPath", e)
            }
            setOnClickListener { onClose(this@OneButtonDialog, it) }
        }
        // The frame row spans the full width, so Gravity.END puts the icon at the end edge, which
        // is the right in left-to-right layouts.
        content.addView(FrameLayout(activity).apply {
            addView(close, FrameLayout.LayoutParams(dp(24), dp(24), Gravity.END))
        })
        // A null or empty title adds no view, so the icon row sits directly above the message.
        if (!title.isNullOrEmpty()) {
            content.addView(TextView(activity).apply {
                text = title
                textSize = 17f
                setTextColor(Color.BLACK)
                gravity = Gravity.CENTER
            })
        }
        // The message view is added even when the message is null, and then it shows empty text.
        content.addView(TextView(activity).apply {
            text = message
            textSize = 15f
            setTextColor(Color.DKGRAY)
            gravity = Gravity.CENTER
            setPadding(0, dp(8), 0, dp(16))
        })
        content.addView(Button(activity).apply {
            text = buttonText
            setOnClickListener { onButton() }
        })
        // With the window background transparent, only the content's white box is visible.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(content)
    }
}
