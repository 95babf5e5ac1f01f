/*
 * Turns the key/value map parsed from a tombstone into the plugin data of an APM report. Fields
 * are read with value(), which turns a missing key into an empty string. Times go through
 * BaseUploadTask's parsers. The app and device info from BaseEvent are merged with the map's
 * stored values, and the occur time and custom data also prefer the map. The report id is the
 * map's ReportId, or a fresh random one when the map has none.
 */
package com.landaren.astrolabe.crash_plugin.event

import com.landaren.astrolabe.core.event.ApmServiceInfo
import com.landaren.astrolabe.core.event.BaseCallback
import com.landaren.astrolabe.core.event.BaseEvent
import com.landaren.astrolabe.crash_plugin.CrashPlugin
import com.landaren.astrolabe.crash_plugin.task.BaseUploadTask
import com.landaren.astrolabe.utils.Device
import org.json.JSONObject

/**
 * A Java or native crash, built from its parsed tombstone: the values written at crash time
 * (ids, app, page history, custom data) win over those of the moment of upload; the tombstone
 * itself goes along as the dump.
 */
open class CrashEvent(
    plugin: CrashPlugin,
    protected val parsedMap: Map<String, String?>,
    dump: ByteArray,
    cb: BaseCallback
) : BaseEvent(plugin, ApmServiceInfo(), parsedMap["ReportId"] ?: Device.App.reportId, dump, cb) {

    override fun buildPluginData(): MutableMap<String, Any> {
        // The raw time strings are read once. StartTime, CrashTime and the use duration all come
        // from this same pair, with the duration integer-divided by 1000.
        val start = parsedMap["Start time"]
        val crash = parsedMap["Crash time"]
        // For Stack, the java stacktrace is used whenever its key is present, even if empty. The
        // native backtrace is used only when that key is absent, and "" when both are absent.
        return mutableMapOf<String, Any>(
            "CrashType" to value("Crash type"),
            "Stack" to (parsedMap["java stacktrace"] ?: parsedMap["backtrace"] ?: ""),
            "StartTime" to BaseUploadTask.parseTime(start),
            "CrashTime" to BaseUploadTask.parseTime(crash),
            KEY_USE_DURATION to BaseUploadTask.calUseDuration(start, crash) / 1000,
            "ProcessName" to value("pname"),
            "ThreadName" to value("tname"),
            KEY_FORE_BACKGROUND to value("foreground"),
            KEY_PAGE_HISTORY to value("PageHistory"),
            KEY_SYMBOL_ID to value("SymbolId"),
            KEY_FREE_DISK_SIZE to value("FreeDiskSize"),
            KEY_FREE_MEMORY to value("FreeMemory"),
            KEY_NETWORK to value("NetWork"),
            KEY_REPORT_TYPE to ReportType.APM.value,
        ).apply {
            // The player log id is added only when it is present and non-empty, so the key is left
            // out rather than sent blank.
            parsedMap["PlayerLogMsgId"]?.takeIf { it.isNotEmpty() }?.let { put(KEY_PLAYER_LOG_MSG_ID, it) }
        }
    }

    protected fun value(key: String): String = parsedMap[key] ?: ""

    /**
     * An empty OccurTimestamp counts as missing and falls back to BaseEvent's own time.
     */
    override fun getOccurTime(): String = parsedMap["OccurTimestamp"]?.takeIf { it.isNotEmpty() } ?: super.getOccurTime()

    override fun getAppInfo(): Map<String, Any> = overlay(super.getAppInfo(), APP_KEYS)

    override fun getDeviceInfo(): Map<String, Any> = overlay(super.getDeviceInfo(), DEVICE_KEYS)

    /**
     * Custom data that is not valid JSON becomes null instead of failing the event.
     */
    override fun customData(): JSONObject? =
        parsedMap["CustomData"]?.let { runCatching { JSONObject(it) }.getOrNull() }

    /**
     * In map addition the right side wins. For example, if now has AppId A and the tombstone has
     * AppId B, the result has B. Keys missing from the tombstone keep the current value, and keys
     * outside the list are never taken from it.
     */
    private fun overlay(now: Map<String, Any>, keys: List<String>): Map<String, Any> =
        now + keys.mapNotNull { k -> parsedMap[k]?.let { k to it } }

    private companion object {
        val APP_KEYS = listOf(
            "AppId", "BuildId", "SDKVersion", "CompileType", "Area", "SymbolId", "LifecycleId",
            "UserDeviceId", "UserId", "Aid", "Channel", "Region"
        )
        /**
         * Only these device fields are taken from the tombstone. Any other device field keeps its
         * upload-time value.
         */
        val DEVICE_KEYS = listOf("DeviceId", "Rom", "DeviceName")
    }
}
