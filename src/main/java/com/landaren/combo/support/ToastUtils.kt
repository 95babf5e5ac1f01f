/*
 * Shows a short toast with the application context, posted to the main looper.
 */
package com.landaren.combo.support

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.torvinor.openapi.ComboApplication

object ToastUtils {

    /** Shows [msg] briefly, from any thread. */
    @JvmStatic
    fun show(msg: String) {
        // show returns before the toast appears.
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(ComboApplication.getContext(), msg, Toast.LENGTH_SHORT).show()
        }
    }
}
