package com.landaren.combo.apm.crash

import android.app.Application
import com.landaren.combo.extern.api.IComboExternContext
import com.landaren.combo.extern.api.IComboExternInterface
import com.landaren.combo.module.apm.AstrolabePluginManager

/** The "apm-crash" extern module: offers the crash plugin to the APM's "start". */
object APMCrashPluginModule : IComboExternInterface {
    override fun init(application: Application, context: IComboExternContext) {
        AstrolabePluginManager.registerCrashPluginListener(CrashPluginImpl)
    }
}
