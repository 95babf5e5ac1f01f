/*
 * Sends crash-pipeline tracking events to Monitor, each tagged with a fixed set of plugin, app,
 * user and device fields. A single lazily created instance is reached through instance. report
 * forwards a tag with an optional throwable and message. reportDeviceIdMappingWithFileSize reports
 * a file's size in KB together with a size bucket and a report id. The common fields are rebuilt
 * on every call, so values such as thread_id reflect the calling thread.
 */
package com.landaren.astrolabe.crash_plugin.track

import com.landaren.astrolabe.core.Astrolabe
import com.landaren.astrolabe.core.common.Params
import com.landaren.astrolabe.monitor.monitor.Monitor
import com.landaren.astrolabe.utils.Device
import java.io.File

/**
 * Describe：
 * 崩溃代码埋点工具类
 */
class CrashTrackManager private constructor() {

    companion object {
        const val TAG = "CrashTrackManager"
        val instance: CrashTrackManager
            get() = CrashTrackManagerHolder.holder
    }

    private object CrashTrackManagerHolder {
        /**
         * Holder object: the JVM creates the instance the first time holder is read, giving lazy,
         * thread-safe initialization without explicit locking.
         */
        val holder = CrashTrackManager()
    }

    /**
     * @param reportTAG 埋点label
     * @param throwable 异常
     * @param errorMsg 错误信息
     */

    fun report(reportTAG: String, throwable: Throwable? = null, errorMsg: String? = null) {
        val paramsMap = getAppendParams()
        Monitor.instance.monitor(reportTAG, throwable, errorMsg, paramsMap)
    }


    /**
     * 分文件体积区间，描述上报的数据量，
     * （KB为单位，使用当前上报的参数+上报的文件周期和映射好的userDevice，在监控里面匹配查询统计）
     */
    fun reportDeviceIdMappingWithFileSize(path: String, reportID: String) {
        val file = File(path)
        // Missing paths and directories are ignored, so nothing is reported for them.
        if (!file.exists() || !file.isFile) {
            return
        }
        // Integer division truncates to whole KB; for example, 1536000 bytes gives 1500 KB, which
        // is bucketed as between_1mb_and_3mb.
        val size = file.length() / 1024
        val paramsMap = hashMapOf<String, String>()
        paramsMap["report_tag"] = "reportDeviceIdMappingWithFileSize"
        paramsMap[CrashTrackConstants.KEY_FILE_SIZE_REAL] = "$size"
        paramsMap[CrashTrackConstants.KEY_FILE_SIZE_TYPE] = getFileSizeType(size)
        paramsMap[CrashTrackConstants.KEY_FILE_SIZE_REPORT_ID] = reportID
        // Common fields are added last, so they would overwrite the values set above on any shared
        // key.
        paramsMap.putAll(getAppendParams())
        Monitor.instance.monitor(paramsMap)
    }

    /**
     * 常量埋点参数
     */
    private fun getAppendParams(): Map<String, String> {
        return mapOf(
            "plugin_name" to "CrashPlugin",
            "plugin_version" to "2.53.4",
            "compile_type" to Params.App.compileType,
            "build_id" to Params.App.buildId,
            "app_id" to Params.App.appId,
            "lifecycle_id" to Params.App.lifecycleId,
            "thread_id" to "${Thread.currentThread().id}",
            "UserDeviceId" to Astrolabe.userDeviceId,
            "UserId" to Astrolabe.userId,
            "Aid" to Astrolabe.accountId,
            "DeviceId" to Device.getDeviceId(),
        )
    }

    /*
     * 文件大小区间分布类型
     * 给kb大小，返回文件的大小分类
     */
    private fun getFileSizeType(size: Long): String {
        // Ranges are inclusive whole KB: 100 maps to less_then_100kb and 101 to the next bucket. A
        // file of exactly 10485760 bytes is 10240 KB and still lands in between_5mb_and_10mb,
        // while anything larger falls to else.
        return when (size) {
            in 0..100 -> CrashTrackConstants.KEY_FILE_SIZE_LESS_THEN_100KB
            in 101..500 -> CrashTrackConstants.KEY_FILE_SIZE_BETWEEN_100KB_AND_500KB
            in 501..1024 -> CrashTrackConstants.KEY_FILE_SIZE_BETWEEN_500KB_AND_1MB
            in 1025..3072 -> CrashTrackConstants.KEY_FILE_SIZE_BETWEEN_1MB_AND_3MB
            in 3073..5120 -> CrashTrackConstants.KEY_FILE_SIZE_BETWEEN_3MB_AND_5MB
            in 5121..10240 -> CrashTrackConstants.KEY_FILE_SIZE_BETWEEN_5MB_AND_10MB
            else -> CrashTrackConstants.KEY_FILE_SIZE_MORE_THEN_10MB
        }
    }
}
