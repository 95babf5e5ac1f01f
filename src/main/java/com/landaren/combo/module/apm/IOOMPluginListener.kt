package com.landaren.combo.module.apm

import com.landaren.astrolabe.core.plugin.BasePlugin

/** Builds and starts an OOM plugin for AstrolabePluginManager. */
interface IOOMPluginListener {
    fun buildPlugin(param: Map<String, Any>): BasePlugin<*>
    fun start()
}
