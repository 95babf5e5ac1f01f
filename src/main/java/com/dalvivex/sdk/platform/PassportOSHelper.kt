package com.dalvivex.sdk.platform

import com.landaren.combo.framework.ModulesManager
import com.torvinor.module.passport.platform.os.IPassportPlatformOSModuleInternal

/** The passport platform module, when the build has one. */
object PassportOSHelper {

    @JvmStatic
    fun passportPlatform(): IPassportPlatformOSModuleInternal? = ModulesManager.loadModule("passport-os")
}
