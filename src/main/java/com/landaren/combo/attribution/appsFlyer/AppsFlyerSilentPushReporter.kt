package com.landaren.combo.attribution.appsFlyer

/**
 * AppsFlyer's uninstall measurement, which rides on the silent pushes of the FCM token.
 */
object AppsFlyerSilentPushReporter {

    /** The uninstall report is off while AppsFlyer itself is not set up in this app. */
    fun disableUninstallReport(): Boolean = !AppsFlyerHandler.isInited()
}
