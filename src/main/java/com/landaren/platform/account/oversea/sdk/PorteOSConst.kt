/*
 * Holds fixed values for the preferences file name, two Android client type codes and two version
 * strings.
 */
package com.landaren.platform.account.oversea.sdk

object PorteOSConst {

    const val SHARED_PREFERENCE_NAME = "mihoyo_plat_sdk_porte_os"

    const val CLIENT_TYPE_ANDROID = 2
    const val CLIENT_TYPE_ANDROID_CLOUD = 8

    const val SDK_VERSION = "2.56.0"
    const val RELEASE_VERSION = "2.56.3"
}
