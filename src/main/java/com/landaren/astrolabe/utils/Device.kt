/*
 * Each value is read when asked, from the stored application and the Build constants. Nothing is
 * cached except the fallback id saved in shared preferences. The ban flag is checked on every
 * read, so changing it affects the next report. The JvmName getters give Java callers deviceId(),
 * romName() and deviceName(), whose default names would clash with the get methods.
 */
package com.landaren.astrolabe.utils

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.StatFs
import android.provider.Settings
import java.util.UUID

/**
 * The device the APM reports from. While the privacy switch bans device data
 * ([setBanDeviceInfo] with true), the device id and name read as "".
 */
object Device {
    @Volatile
    private var app: Application? = null

    @Volatile
    private var banDeviceInfo = false

    fun init(app: Application) {
        this.app = app
    }

    /** Called with Astrolabe.needBanDevice(): true hides the device id and name. */
    fun setBanDeviceInfo(banDeviceInfo: Boolean) {
        this.banDeviceInfo = banDeviceInfo
    }

    @get:JvmName("deviceId")
    val deviceId: String
        get() = getDeviceId()

    @get:JvmName("romName")
    val romName: String
        get() = getRomName()

    @get:JvmName("deviceName")
    val deviceName: String
        get() = getDeviceName()

    @SuppressLint("HardwareIds")
    fun getDeviceId(): String {
        // The ban is checked first, so a banned device never reads Settings and never writes the
        // stored id.
        if (banDeviceInfo) return ""
        val app = app ?: return ""
        val androidId = runCatching {
            Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull()
        // When ANDROID_ID is null or empty, a random UUID is made once and kept in apm_base_sp
        // under KEY_DEVICE_ID. Later calls return that same value while the preferences survive.
        if (!androidId.isNullOrEmpty()) return androidId
        val sp = BaseUtils.getSPImpl(app)
        return sp.getString(KEY_DEVICE_ID, null) ?: UUID.randomUUID().toString().also {
            sp.edit().putString(KEY_DEVICE_ID, it).apply()
        }
    }

    fun getRomName(): String = Build.DISPLAY ?: ""

    fun getDeviceName(): String = if (banDeviceInfo) "" else "${Build.MANUFACTURER} ${Build.MODEL}"

    /** "WIFI", "MOBILE", "OTHER" or "NONE". */
    val networkType: String
        get() {
            val cm = app?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return "NONE"
            // activeNetwork only exists from API 23, so older devices report OTHER without
            // checking the transport.
            if (Build.VERSION.SDK_INT < 23) return "OTHER"
            // No active network, or a lookup that throws, reads as NONE.
            val caps = runCatching { cm.getNetworkCapabilities(cm.activeNetwork) }.getOrNull() ?: return "NONE"
            return when {
                // Wi-Fi is checked before cellular, so a network with both transports reports
                // WIFI.
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "MOBILE"
                else -> "OTHER"
            }
        }

    private const val KEY_DEVICE_ID = "apm_device_id"

    object App {
        /** A new id for each report. */
        val reportId: String
            get() = UUID.randomUUID().toString()

        /** Free bytes on the app's data partition. */
        val freeDiskSize: Long
            get() = runCatching { StatFs((app?.filesDir ?: return 0L).absolutePath).availableBytes }.getOrDefault(0L)

        /** Free bytes of device memory. */
        val freeMemorySize: Long
            get() {
                // Before init, or when the service is missing, free memory reads 0.
                val am = BaseUtils.getActivityManager() ?: return 0L
                return ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }.availMem
            }
    }
}
