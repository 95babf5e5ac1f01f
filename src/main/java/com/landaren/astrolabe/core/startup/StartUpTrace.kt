/*
 * Merges the start-up trace info of every plugin Astrolabe holds into one map. It then sends the
 * map through the first plugin as one common, normal-priority event, with a callback that logs the
 * result.
 */
package com.landaren.astrolabe.core.startup

import com.landaren.astrolabe.core.Astrolabe
import com.landaren.astrolabe.core.event.ApmServiceInfo
import com.landaren.astrolabe.core.event.BaseCallback
import com.landaren.astrolabe.core.event.BaseEvent
import com.landaren.astrolabe.core.plugin.IPlugin

/** Reports, once per start, which plugins run (their start-up trace info). */
object StartUpTrace {
    fun traceStartUpAPM() {
        // When there is no APM or the plugin list is empty, nothing is sent.
        val plugins = Astrolabe.getAPM()?.getAllPlugins() ?: return
        val first = plugins.firstOrNull() ?: return
        val info = mutableMapOf<String, Any>()
        // Maps are merged in list order, so a key that two plugins share keeps the later plugin's
        // value.
        plugins.forEach { info.putAll(it.getStartUpTraceInfo()) }
        first.onReportCommon(StartUpEvent(first, info), false)
    }

    private class StartUpEvent(plugin: IPlugin, private val info: Map<String, Any>) :
        BaseEvent(plugin, ApmServiceInfo(), baseCallback = BaseCallback.easyLogCallback) {
        override fun buildPluginData(): MutableMap<String, Any> = mutableMapOf(
            KEY_REPORT_TYPE to ReportType.APM.value,
            "StartUp" to info,
        )
    }
}
