/*
 * Sends memory plugin events to the shared Monitor, always tagged with the plugin name;
 * debugReport forwards to report only in the debug service environment.
 */
package com.landaren.astrolabe.memory_base.track

import com.landaren.astrolabe.monitor.APMRuntimeInfo
import com.landaren.astrolabe.monitor.monitor.Monitor

object MemoryTrackManager {

    /**
     *  错误埋点监测
     */
    fun report(
        reportTAG: String,
        throwable: Throwable? = null,
        errorMsg: String? = null,
        params: MutableMap<String, String>? =null
    ) {
        // The fixed plugin_name entry is added first, so a caller's params entry with the same key
        // replaces it.
        val map = mutableMapOf("plugin_name" to "MemoryPlugin")

        params?.let { map.putAll(params)}

        Monitor.getInstance().monitor(
            reportTAG,
            throwable,
            errorMsg,
            map
        )
    }

    fun debugReport(
        reportTAG: String,
        throwable: Throwable? = null,
        errorMsg: String? = null,
        params: MutableMap<String, String>? =null
    ) {
        // Outside the debug service environment the event is dropped and nothing reaches Monitor.
        if (APMRuntimeInfo.isServiceEnvDebug()) {
            report(reportTAG, throwable, errorMsg, params)
        }
    }

}
