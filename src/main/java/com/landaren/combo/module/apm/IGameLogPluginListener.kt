package com.landaren.combo.module.apm

import com.landaren.astrolabe.core.plugin.BasePlugin

/** Builds and drives the game-log plugin for AstrolabePluginManager (the apm-gamelog module). */
interface IGameLogPluginListener {
    fun buildPlugin(param: Map<String, Any?> = emptyMap()): BasePlugin<*>
    fun start()
    fun report(logType: String, stackTrace: String, title: String, isHighPriority: Boolean, customData: Map<String, String>?)
}
