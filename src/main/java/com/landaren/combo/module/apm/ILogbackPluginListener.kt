package com.landaren.combo.module.apm

import com.landaren.astrolabe.core.plugin.BasePlugin

/** Builds and starts a logback (log retrieval) plugin for AstrolabePluginManager. */
interface ILogbackPluginListener {
    fun buildPlugin(param: MutableMap<String, Any?>): BasePlugin<*>
    fun start()
}
