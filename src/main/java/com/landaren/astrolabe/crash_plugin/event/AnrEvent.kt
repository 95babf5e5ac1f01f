package com.landaren.astrolabe.crash_plugin.event

import com.landaren.astrolabe.core.event.BaseCallback
import com.landaren.astrolabe.crash_plugin.CrashPlugin

/** An ANR: a crash event plus what the system said of the process (title, activity, message). */
class AnrEvent(
    plugin: CrashPlugin,
    parsedMap: Map<String, String?>,
    dump: ByteArray,
    cb: BaseCallback
) : CrashEvent(plugin, parsedMap, dump, cb) {

    override fun buildPluginData(): MutableMap<String, Any> = super.buildPluginData().apply {
        put("Title", value("Title"))
        put("Activity", value("Activity"))
        put("LongMsg", value("LongMsg"))
    }
}
