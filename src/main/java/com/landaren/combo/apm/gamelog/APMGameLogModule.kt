package com.landaren.combo.apm.gamelog

import android.app.Application
import com.landaren.combo.extern.api.IComboExternContext
import com.landaren.combo.extern.api.IComboExternInterface
import com.landaren.combo.module.apm.AstrolabePluginManager

/**
 * The "apm-gamelog" extern module: offers the game-log plugin to the APM's "start", and keeps
 * the extern context, which tells the plugin the engine.
 */
object APMGameLogModule : IComboExternInterface {
    @Volatile
    private var context: IComboExternContext? = null

    override fun init(application: Application, context: IComboExternContext) {
        this.context = context
        AstrolabePluginManager.registerGameLogPluginListener(GameLogPluginImpl)
    }

    fun getComboExternContext(): IComboExternContext? = context
}
