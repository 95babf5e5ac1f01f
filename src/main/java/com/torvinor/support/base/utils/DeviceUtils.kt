package com.torvinor.support.base.utils

import android.os.Build

object DeviceUtils {

    @JvmStatic
    fun getDeviceVersion(): String = Build.VERSION.RELEASE ?: ""

    @JvmStatic
    fun getDeviceModel(): String = Build.MODEL ?: ""

    /** The name the user gave the device, or its model when it has none. */
    @JvmStatic
    fun getUserName(context: android.content.Context): String =
        android.provider.Settings.Global.getString(context.contentResolver, android.provider.Settings.Global.DEVICE_NAME)
            ?: getDeviceModel()
}
