/*
 * Declares a plugin whose name, version and ID are fixed getters, whose lifecycle hooks do
 * nothing, and whose config parsing stores a fresh default ACCBaseConfig.
 */
package com.landaren.astrolabe.battlelog_plugin

import com.landaren.astrolabe.core.info.ACCBaseConfig
import com.landaren.astrolabe.core.plugin.BasePlugin

class BattleLogPlugin : BasePlugin<ACCBaseConfig>() {
    override val NAME: String
        get() = "BattleLogPlugin"
    override val VERSION: String
        get() = "2.53.4"
    override val ID: Int
        get() = 1010

    /**
     * The data argument is ignored, so every input yields a new default config, which is also kept
     * in accConfig.
     */
    override fun parseInitACCConfigData(data: Any): ACCBaseConfig? {
        accConfig = ACCBaseConfig()
        return accConfig
    }

    override fun init() {
    }

    override fun start() {
    }

    override fun stop() {
    }

    override fun destroy() {
    }



    companion object {
        private const val TAG = "BattleLogPlugin"
    }
}
