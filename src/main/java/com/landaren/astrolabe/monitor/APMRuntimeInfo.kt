package com.landaren.astrolabe.monitor

import android.util.Log

/** Run-time switches of the APM. */
object APMRuntimeInfo {
    /** The APM's debug lines go to logcat when the tag "APM" is loggable at DEBUG. */
    fun isLogcatOpen(): Boolean = Log.isLoggable("APM", Log.DEBUG)
}
