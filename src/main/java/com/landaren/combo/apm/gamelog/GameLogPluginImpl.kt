/*
 * Builds a game-log plugin, choosing its engine type from the external combo context, and stores
 * it. It then forwards start and report calls to that instance. Calls made before buildPlugin are
 * ignored because the field is still null.
 */
package com.landaren.combo.apm.gamelog

import com.landaren.astrolabe.core.plugin.BasePlugin
import com.landaren.astrolabe.gamelog_plugin.EngineType
import com.landaren.astrolabe.gamelog_plugin.GameLogConfig
import com.landaren.astrolabe.gamelog_plugin.GameLogPlugin
import com.landaren.combo.module.apm.IGameLogPluginListener

object GameLogPluginImpl : IGameLogPluginListener {
    @Volatile
    private var gamelogPlugin: GameLogPlugin?=null
    /**
     * Synchronized so that concurrent builds assign the field one at a time. The Volatile field
     * lets start and report on other threads see the newest instance.
     */
    @Synchronized
    override fun buildPlugin(param: Map<String, Any?>): BasePlugin<*> {
        val comboContext = APMGameLogModule.getComboExternContext()
        //是否为unity游戏
        val engineType = if (null==comboContext ||comboContext.isUnityEnv()){
            EngineType.Unity
        }else{
            EngineType.Unreal
        }
        val builder =  GameLogConfig.Builder()
            .setEngineType(engineType)
        val config=builder.build()
        gamelogPlugin =GameLogPlugin(config)
        return gamelogPlugin as GameLogPlugin
    }

    override fun start() {
       gamelogPlugin?.start()
    }

    override fun report(logType: String, stackTrace: String, title: String, isHighPriority:Boolean,customData:Map<String,String>?) {
       gamelogPlugin?.report(logType,stackTrace,title,isHighPriority,customData)
    }

}
