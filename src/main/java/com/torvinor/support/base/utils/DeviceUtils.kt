package com.torvinor.support.base.utils

import android.os.Build

object DeviceUtils {

    @JvmStatic
    fun getDeviceVersion(): String = Build.VERSION.RELEASE ?: ""

    @JvmStatic
    fun getDeviceModel(): String = Build.MODEL ?: ""
}
