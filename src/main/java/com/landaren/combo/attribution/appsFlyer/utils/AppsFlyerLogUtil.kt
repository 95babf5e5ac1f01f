/*
 * Prefixes each debug message with the AppsFlyer tag before writing it to the SDK log.
 */
package com.landaren.combo.attribution.appsFlyer.utils

import com.torvinor.framework.utils.ComboLog

object AppsFlyerLogUtil {
    private const val TAG = "AppsFlyer"

    fun d(message: String) {
        ComboLog.d("$TAG# $message")
    }
}
