package com.landaren.astrolabe.core.event

import android.os.Build
import android.util.Base64
import com.landaren.astrolabe.core.Astrolabe
import com.landaren.astrolabe.core.common.Params
import com.landaren.astrolabe.core.plugin.IPlugin
import com.landaren.astrolabe.utils.Device
import org.json.JSONObject

/**
 * The request body of one event: the message id, when and for which application it is sent,
 * the upload content, and the dump (base64) when there is one.
 */
fun buildRootRequestParams(
    info: IServiceInfo,
    uploadContent: MutableMap<String, Any>,
    msgId: String,
    dump: ByteArray?
): JSONObject? {
    return JSONObject().apply {
        put(BaseEvent.KEY_MSG_ID, msgId)
        put(BaseEvent.KEY_EVENT_TIME, System.currentTimeMillis())
        put(BaseEvent.KEY_APPLICATION_ID, Params.App.appId)
        put(BaseEvent.KEY_UPLOAD_CONTENT, JSONObject(uploadContent))
        if (dump != null) {
            put(BaseEvent.KEY_DUMP, Base64.encodeToString(dump, Base64.NO_WRAP))
        }
    }
}

/** The application and player the event comes from. */
class AppInfo {
    fun getAppInfo(): Map<String, Any> = mapOf(
        "AppId" to Params.App.appId,
        "AppVersion" to Params.App.appVersionName,
        "BuildId" to Params.App.buildId,
        "CompileType" to Params.App.compileType,
        "SymbolId" to Params.App.symbolId,
        "LifecycleId" to Params.App.lifecycleId,
        "SDKVersion" to Astrolabe.sdkVersion,
        "Area" to Astrolabe.internalArea.value,
        "Channel" to Astrolabe.channel,
        "Region" to Astrolabe.region,
        "UserId" to Astrolabe.userId,
        "UserDeviceId" to Astrolabe.userDeviceId,
        "Aid" to Astrolabe.accountId,
    )
}

/** The device the event comes from (id and name hidden while the privacy switch bans them). */
class DeviceInfo {
    fun getDeviceInfo(): Map<String, Any> = mutableMapOf<String, Any>(
        "DeviceId" to Device.getDeviceId(),
        "Rom" to Device.getRomName(),
        "OSVersion" to Build.VERSION.RELEASE,
        "APILevel" to Build.VERSION.SDK_INT,
        "NetWork" to Device.networkType,
    ).apply {
        if (Params.App.globalUseDeviceName()) {
            put("DeviceName", Device.getDeviceName())
        }
    }
}

/** The plugin that sends the event. */
class APMInfo(private val plugin: IPlugin) {
    fun getApmInfo(): MutableMap<String, Any> = mutableMapOf(
        "PluginId" to plugin.ID.toString(),
        "PluginName" to plugin.NAME,
        "PluginVersion" to plugin.VERSION,
        "SDKVersion" to Astrolabe.sdkVersion,
    )
}
