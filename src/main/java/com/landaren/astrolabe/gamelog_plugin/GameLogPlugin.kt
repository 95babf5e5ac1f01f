/*
 * Each report call becomes a private event whose plugin data is exactly the fields given to
 * report. That event goes to BasePlugin's onReportCommon with the caller's priority. The lifecycle
 * methods do nothing except log the engine at start. The access-control config is a fresh default
 * every time, whatever data is passed.
 */
package com.landaren.astrolabe.gamelog_plugin

import com.landaren.astrolabe.core.event.ApmServiceInfo
import com.landaren.astrolabe.core.event.BaseCallback
import com.landaren.astrolabe.core.event.BaseEvent
import com.landaren.astrolabe.core.info.ACCBaseConfig
import com.landaren.astrolabe.core.plugin.BasePlugin
import com.landaren.astrolabe.core.plugin.IPlugin
import com.landaren.astrolabe.log.log
import org.json.JSONObject

/**
 * The game's own error logs (an engine exception, a script error): each report becomes one
 * event, sent once it is set up by Astrolabe; a high-priority one is retried.
 */
class GameLogPlugin(private val config: GameLogConfig) : BasePlugin<ACCBaseConfig>() {
    override val ID = 1009
    override val NAME = "GameLogPlugin"
    override val VERSION = "2.53.4"

    /**
     * data is not read. The new config keeps its default state of 1.
     */
    override fun parseInitACCConfigData(data: Any): ACCBaseConfig? {
        accConfig = ACCBaseConfig()
        return accConfig
    }

    override fun init() {}

    override fun start() {
        log.i(TAG, "GameLogPlugin started, engine ${config.engineType}")
    }

    override fun stop() {}

    override fun destroy() {}

    /**
     * isHighPriority is used twice: it is sent as the IsHighPriority field, and it sets the
     * dispatch priority that decides the number of attempts.
     */
    fun report(logType: String, stackTrace: String, title: String, isHighPriority: Boolean, customData: Map<String, String>?) {
        onReportCommon(GameLogEvent(this, mutableMapOf(
            "LogType" to logType,
            "StackTrace" to stackTrace,
            "Title" to title,
            "EngineType" to config.engineType.name,
            "IsHighPriority" to isHighPriority,
            KEY_REPORT_TYPE to BaseEvent.ReportType.BUSINESS.value,
        ), customData), isHighPriority)
    }

    private class GameLogEvent(
        plugin: IPlugin,
        private val data: MutableMap<String, Any>,
        private val custom: Map<String, String>?
    ) : BaseEvent(plugin, ApmServiceInfo(), baseCallback = BaseCallback.easyLogCallback) {
        /**
         * A copy is returned, so changes to the result do not reach the stored map.
         */
        override fun buildPluginData(): MutableMap<String, Any> = data.toMutableMap()

        /**
         * With null custom data the event has no custom block. Otherwise each entry becomes a JSON
         * string field.
         */
        override fun customData(): JSONObject? = custom?.let { JSONObject(it) }
    }

    private companion object {
        const val TAG = "GameLogPlugin"
        const val KEY_REPORT_TYPE = BaseEvent.KEY_REPORT_TYPE
    }
}
