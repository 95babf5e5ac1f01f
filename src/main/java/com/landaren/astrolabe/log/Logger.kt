package com.landaren.astrolabe.log

import android.util.Log

/**
 * The APM's own logcat logger; it writes only while enabled (Astrolabe enables it when
 * APMRuntimeInfo says logcat output is on). Errors and warnings are always written.
 */
class Logger internal constructor() {
    @Volatile
    private var enable = false

    fun setEnable(enable: Boolean) {
        this.enable = enable
    }

    fun d(tag: String, msg: String, tr: Throwable? = null) {
        if (enable) Log.d(PREFIX + tag, msg, tr)
    }

    fun i(tag: String, msg: String, tr: Throwable? = null) {
        if (enable) Log.i(PREFIX + tag, msg, tr)
    }

    fun w(tag: String, msg: String, tr: Throwable? = null) {
        Log.w(PREFIX + tag, msg, tr)
    }

    fun e(tag: String, msg: String, tr: Throwable? = null) {
        Log.e(PREFIX + tag, msg, tr)
    }

    private companion object {
        const val PREFIX = "APM-"
    }
}

val log = Logger()
