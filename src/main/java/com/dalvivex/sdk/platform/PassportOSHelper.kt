package com.dalvivex.sdk.platform

import com.landaren.combo.framework.ModulesManager
import com.torvinor.module.passport.platform.os.IPassportPlatformOSModuleInternal

object PassportOSHelper {

    /** The oversea passport module, or null when this build or the registry lacks it. */
    @JvmStatic
    fun passportPlatform(): IPassportPlatformOSModuleInternal? = ModulesManager.loadModule("passport-os")
}
