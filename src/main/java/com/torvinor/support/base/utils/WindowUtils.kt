package com.torvinor.support.base.utils

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window

object WindowUtils {
    /** Lets the SDK's own layout draw the whole window: no frame, no background of its own. */
    @JvmStatic
    fun onWindowCreate(window: Window) {
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }
}
