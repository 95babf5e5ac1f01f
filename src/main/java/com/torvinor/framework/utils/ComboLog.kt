/*
 * Writes each level to android.util.Log under one fixed tag; d writes without consulting allowD,
 * so a caller that wants the tag's level honoured must test allowD itself.
 */
package com.torvinor.framework.utils

import android.util.Log

object ComboLog {
    private const val TAG = "combo"

    /** Whether debug lines are written, as the log level of the tag allows. */
    @JvmStatic
    val allowD: Boolean
        get() = Log.isLoggable(TAG, Log.DEBUG)

    @JvmStatic
    @JvmOverloads
    fun d(message: String, t: Throwable? = null) {
        Log.d(TAG, message, t)
    }

    @JvmStatic
    @JvmOverloads
    fun i(message: String, t: Throwable? = null) {
        Log.i(TAG, message, t)
    }

    @JvmStatic
    @JvmOverloads
    fun w(message: String, t: Throwable? = null) {
        Log.w(TAG, message, t)
    }

    /**
     * With no message, the logged line is just the throwable's stack trace.
     */
    @JvmStatic
    fun w(t: Throwable) {
        Log.w(TAG, t)
    }

    @JvmStatic
    @JvmOverloads
    fun e(message: String, t: Throwable? = null) {
        Log.e(TAG, message, t)
    }
}
