package com.landaren.astrolabe.crash_plugin

import com.landaren.astrolabe.core.info.ACCBaseConfig

/** The crash plugin's switches as it runs with them (copied from its CrashConfig). */
class CrashACCConfig : ACCBaseConfig() {
    var enableJavaCrashHandler = true
    var enableNativeCrashHandler = true
    var enableAnrHandler = true
    var enableReport = true
    var enableUnityDoubleUploadLogic = true
    var uploadDelay = 5 * 1000L
    var crashDir = ""
}
