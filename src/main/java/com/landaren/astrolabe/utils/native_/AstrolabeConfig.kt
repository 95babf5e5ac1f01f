package com.landaren.astrolabe.utils.native_

/**
 * The values handed to the native side, by name; a name left out is not changed there.
 */
class AstrolabeConfig {
    val values = LinkedHashMap<String, String>()

    fun setUserId(v: String) = put("UserId", v)
    fun setUserDeviceId(v: String) = put("UserDeviceId", v)
    fun setRegion(v: String) = put("Region", v)
    fun setChannel(v: String) = put("Channel", v)
    fun setAId(v: String) = put("Aid", v)
    fun setArea(v: String) = put("Area", v)
    fun setAppId(v: String) = put("AppId", v)
    fun setAppVersion(v: String) = put("AppVersion", v)
    fun setDeviceId(v: String) = put("DeviceId", v)

    private fun put(key: String, v: String): AstrolabeConfig = apply { values[key] = v }
}
