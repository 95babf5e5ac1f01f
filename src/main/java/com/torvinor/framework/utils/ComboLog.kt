package com.torvinor.framework.utils

import android.util.Log

object ComboLog {
    private const val TAG = "combo"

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
