package com.landaren.astrolabe.monitor

import android.util.Log

/**
 * Run-time switches of the APM, read from system properties so a debug run can turn them on:
 * `apm.logcat` (APM logs to logcat) and `apm.service.debug` (the debug report service).
 */
object APMRuntimeInfo {
    fun isLogcatOpen(): Boolean = System.getProperty("apm.logcat") == "true" || Log.isLoggable("APM", Log.DEBUG)

    fun isServiceEnvDebug(): Boolean = System.getProperty("apm.service.debug") == "true"
}
