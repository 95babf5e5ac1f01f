/*
 * Builds one report event as a JSON object. getEvent first gathers a map of common fields: report
 * id, occur and local times, device, app and APM info. It adds subclass-supplied plugin data and
 * optional custom data to that map. It then hands the map, with the message id and optional dump
 * bytes, to buildRootRequestParams. Subclasses must implement buildPluginData and may override the
 * open getters to replace single fields. getUrl reads its destination from the same server info.
 */
package com.landaren.astrolabe.core.event

import com.landaren.astrolabe.core.plugin.IPlugin
import com.landaren.astrolabe.log.log
import com.landaren.astrolabe.utils.Device
import com.landaren.astrolabe.utils.localTimestamp
import com.landaren.astrolabe.utils.native_.astrolabeNativeWrapper
import org.json.JSONObject

/**
 * 事件，事件构造基类
 * @param info 服务器信息
 * @param msgId 上报
 * @param dump 需要上传的 dump 文件，可以为空
 */
abstract class BaseEvent(
    private val plugin: IPlugin,
    private val info: IServiceInfo,
    private val msgId: String = Device.App.reportId,
    private val dump: ByteArray? = null,
    val baseCallback: BaseCallback? = null,
) {
    /**
     * Pairs each report category with its lowercase string value.
     */
    enum class ReportType(val value:String){
        APM("apm"),
        BUSINESS("business")
    }
    /**
     * 各插件自定义的 PluginData
     */
    abstract fun buildPluginData(): MutableMap<String, Any>

    /**
     * 创建 RootData 结构, 提供网络请求的接口，返回JsonObject
     */
    fun getEvent(): JSONObject? {
        // Any exception thrown while building the content or the root params is logged and turned
        // into null, so callers must handle a null event.
        return kotlin.runCatching {
            val uploadContent = buildUploadContent()
            // This return exits getEvent directly with the built object, so getOrElse only runs on
            // failure.
            return buildRootRequestParams(info, uploadContent, msgId, dump)
        }.getOrElse {
            log.e("BaseEvent", "getEvent error", it)
            null
        }
    }

    fun getUrl(): String {
        return info.getUrl()
    }

    /**
     * 将所有上报的内容维护在一个 Kotlin 数据结构中,最终一次性转换成 JsonObject
     */
    private fun buildUploadContent(): MutableMap<String, Any> {
        // mutableMapOf keeps insertion order, so the keys appear in the order they are put here.
        return mutableMapOf<String, Any>().apply {
            put(KEY_REPORT_ID, msgId)
            put(KEY_OCCUR_TIMESTAMP, getOccurTime())
            // The map holds only non-null values, so a null local time is stored as an empty
            // string.
            put(KEY_LOCAL_TIMESTAMP, getLocalTime() ?: "")
            put(KEY_DEVICE_INFO, getDeviceInfo())
            put(KEY_APP_INFO, getAppInfo())
            put(KEY_APM_INFO, getApmInfo(plugin))
            put(KEY_PLUGIN_DATA, buildPluginDataInner())
            // CustomData is added only when customData returns non-null.
            customData()?.let {
                put(KEY_CUSTOM_DATA, it)
            }
        }
    }

    protected open fun getAppInfo(): Map<String, Any> {
        return AppInfo().getAppInfo()
    }

    protected open fun getDeviceInfo(): Map<String, Any> {
        return DeviceInfo().getDeviceInfo()
    }

    protected open fun getOccurTime() = astrolabeNativeWrapper.getOccurTimeString()

    /**
     * Declared nullable so that overrides may return null; the caller then stores an empty string
     * instead.
     */
    @Suppress("RedundantNullableReturnType")
    protected open fun getLocalTime(): String? {
        return localTimestamp
    }

    protected open fun getApmInfo(plugin: IPlugin): MutableMap<String, Any> {
        return APMInfo(plugin).getApmInfo()
    }

    /**
     * Returns null by default, which leaves the CustomData key out of the upload.
     */
    protected open fun customData(): JSONObject? {
        return null
    }

    /**
     * Adds FileExists=true to the map from buildPluginData when a dump is attached, so that map
     * must be mutable. With a null dump the map is left as returned.
     */
    private fun buildPluginDataInner(): MutableMap<String, Any> {
        return buildPluginData().apply {
            if (dump != null) {
                put(KEY_FILE_EXISTS, true) // 如果有 Dump 文件，在 PluginData 里标记一下
            }
        }
    }
    

    /**
     * Root-level keys such as msgId and uploadContent are camelCase, while upload-content and
     * plugin keys are PascalCase. These strings are case sensitive, so they must be kept exactly
     * as written.
     */
    companion object {
        const val KEY_EVENT_ID = "eventId"
        const val KEY_EVENT_NAME = "eventName"
        const val KEY_EVENT_TIME = "eventTime"              // 上报时间
        const val KEY_APPLICATION_ID = "applicationId"
        const val KEY_APPLICATION_NAME = "applicationName"

        const val KEY_MSG_ID = "msgId"                      // requestId
        const val KEY_DUMP = "dump"                         // dump二进制
        const val KEY_UPLOAD_CONTENT = "uploadContent"      // 上报内容

        const val KEY_REPORT_ID = "ReportId"                // ReportId，默认取 Device.App.reportId
        const val KEY_OCCUR_TIMESTAMP = "OccurTimestamp"    // 事件发生时间 from AstrolabeNative
        const val KEY_LOCAL_TIMESTAMP = "LocalTimestamp"
        const val KEY_DEVICE_INFO = "DeviceInfo"
        const val KEY_APP_INFO = "AppInfo"
        const val KEY_APM_INFO = "APMInfo"
        const val KEY_CUSTOM_DATA = "CustomData"            // 插件自定义上报字段
        const val KEY_PLUGIN_DATA = "PluginData"            // 各个插件数据上报

        const val KEY_PAGE_HISTORY = "PageHistory"          // apm层面 页面操作历史
        const val KEY_SYMBOL_ID = "SymbolId"                // 异常堆栈符号表ID
        const val KEY_FREE_DISK_SIZE = "FreeDiskSize"       // 剩余磁盘空间
        const val KEY_FREE_MEMORY = "FreeMemory"            // 剩余内存
        const val KEY_USE_DURATION = "UseDurationSeconds"   // 本次使用时间
        const val KEY_NETWORK = "NetWork"                   // 网络信号
        const val KEY_FILE_EXISTS = "FileExists"            // 是否存在需要上传的 Dump 文件
        const val KEY_FORE_BACKGROUND = "ForeBackGround"
        const val KEY_REPORT_TYPE = "ReportType"
        const val KEY_PLAYER_LOG_MSG_ID = "PlayerLogMsgId"  // 触发事件的 msgId
    }
}
