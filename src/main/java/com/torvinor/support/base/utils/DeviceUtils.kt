package com.torvinor.support.base.utils

import android.content.Context
import android.os.Build
import android.provider.Settings

object DeviceUtils {

    @JvmStatic
    fun getDeviceVersion(): String = Build.VERSION.RELEASE ?: ""

    @JvmStatic
    fun getDeviceModel(): String = Build.MODEL ?: ""

    /** The name the owner gave the device, or its model when it has none. */
    @JvmStatic
    fun getUserName(context: Context): String =
        Settings.Global.getString(context.contentResolver, Settings.Global.DEVICE_NAME)?.takeIf { it.isNotEmpty() }
            ?: getDeviceModel()
}
