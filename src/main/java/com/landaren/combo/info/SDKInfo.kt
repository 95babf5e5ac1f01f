package com.landaren.combo.info

import android.content.Context
import com.landaren.combo.BuildConfig
import com.landaren.combo.config.ComboConfig
import com.landaren.combo.config.ConfigCenter
import com.torvinor.openapi.ComboApplication
import java.util.UUID

/**
 * The SDK's facts about the game and the device: the game's values come from the settings file,
 * the language from the game's start call, the device id is made once and kept.
 */
object SDKInfo {

    private const val PREFS = "combo_sdk_info"
    private const val DEVICE_ID = "device_id"

    private val callerInfo = CallerInfo("")

    private val settings get() = ConfigCenter.settings()

    @JvmStatic
    fun gameBiz(): String = settings.getString("game_biz")

    @JvmStatic
    @Synchronized
    fun deviceId(): String {
        val prefs = ComboApplication.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return prefs.getString(DEVICE_ID, null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(DEVICE_ID, it).apply()
        }
    }

    @JvmStatic
    fun subChannelId(): Int = settings.getInt("sub_channel_id")

    @JvmStatic
    fun getClientType(): Int = settings.getInt("client_type")

    /** The same value for the callers that read it as a property. */
    val clientType: Int
        @JvmStatic @JvmName("clientType") get() = getClientType()

    @JvmStatic
    fun getCallerInfo(): CallerInfo = callerInfo

    @JvmStatic
    fun getChannelVersion(): String = settings.getString("channel_version")

    @JvmStatic
    fun getComboVersion(): String = BuildConfig.COMBO_VERSION

    @JvmStatic
    fun getChannelId(): Int = settings.getInt("channel_id")

    /** Null when the settings name no payment platform version; the header is then left out. */
    @JvmStatic
    fun getPayPlatformVersion(): String? = settings.optString("pay_platform_version").ifEmpty { null }

    /** Null when the settings name no account platform version; the header is then left out. */
    @JvmStatic
    fun getPortePlatformVersion(): String? = settings.optString("account_platform_version").ifEmpty { null }

    @JvmStatic
    fun getSupportAgeGate(): Boolean = settings.getBoolean("support_age_gate")

    @JvmStatic
    fun getSupportEuAgeGate(): Boolean = settings.getBoolean("support_eu_age_gate")

    @JvmStatic
    fun getSupportBrAgeGate(): Boolean = settings.getBoolean("support_br_age_gate")

    @JvmStatic
    fun isNap(): Boolean = gameBiz().startsWith("nap_")

    /** Null: no cloud-game host hands this build the device it runs for. */
    @JvmStatic
    fun getCloudGameDeviceInfo(): ThirdPartyCloudGameDeviceInfo? = null

    @JvmStatic
    fun getEnvInfo(): ComboConfig = ConfigCenter.currentConfig()

    @JvmStatic
    fun envInfoByEnvAndGameBiz(env: Int, gameBiz: String): ComboConfig = ConfigCenter.configFor(env, gameBiz)

    /** The SDK's web screens fade in and out, as the game's web views do. */
    val webviewAnimationEnable: Boolean = true
}
