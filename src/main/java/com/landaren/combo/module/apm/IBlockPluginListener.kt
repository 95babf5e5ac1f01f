package com.landaren.combo.module.apm

import com.landaren.astrolabe.core.plugin.BasePlugin

/** Builds and drives a block (jank) plugin for AstrolabePluginManager. */
interface IBlockPluginListener {
    fun buildPlugin(param: Map<String, Any>): BasePlugin<*>
    fun start()
    fun report(tid: Int, dumpThreadType: Int, tag: String, duration: String, timestamp: String, customData: Map<String, String>?)
}
