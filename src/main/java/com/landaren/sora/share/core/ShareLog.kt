package com.landaren.sora.share.core

import android.util.Log

/**
 * The share core's log; debug lines are written only while [verbose] is set.
 */
object ShareLog {
    private const val TAG = "sora-share"

    @JvmStatic
    @Volatile
    var verbose: Boolean = false

    @JvmStatic
    fun d(msg: String) {
        if (verbose) {
            Log.d(TAG, msg)
        }
    }

    @JvmStatic
    fun w(msg: String, t: Throwable? = null) {
        Log.w(TAG, msg, t)
    }
}
