package com.landaren.combo.module.apm

import com.landaren.astrolabe.core.plugin.BasePlugin

/** Builds and drives the crash plugin for AstrolabePluginManager (the apm-crash module). */
interface ICrashPluginListener {
    fun buildPlugin(param: Map<String, Any?>): BasePlugin<*>
    fun setCustomData(key: String?, value: String?)
    fun deleteUnsentReports()
    fun start()
}
