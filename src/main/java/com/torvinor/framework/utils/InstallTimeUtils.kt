package com.torvinor.framework.utils

import android.content.Context

object InstallTimeUtils {

    /** When the app was first installed, in milliseconds since the epoch; null when unknown. */
    @JvmStatic
    fun getInstallTimeString(context: Context): String? = try {
        context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime
            .takeIf { it > 0 }?.toString()
    } catch (e: Exception) {
        ComboLog.w(e)
        null
    }
}
