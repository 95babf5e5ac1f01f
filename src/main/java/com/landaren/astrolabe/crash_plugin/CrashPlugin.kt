/*
 * Connects the xCrash library to the Astrolabe plugin framework. init first copies attachment
 * settings into AttachmentFileConfig and consumes the crash flag file left by the previous launch.
 * Unless the access config is missing, has state 0, or there is no context, it then configures
 * xCrash handlers, callbacks and key data. Java and native crash callbacks write the flag file,
 * call the caller's sync callback, then hand off to CrashHandler, whose completion submits an ANR
 * or crash upload task when reporting is enabled. Custom data comes from Core when Core provides
 * it, otherwise from this plugin's own CallerCustomData cache.
 */
package com.landaren.astrolabe.crash_plugin

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.landaren.astrolabe.core.Astrolabe
import com.landaren.astrolabe.core.common.Params
import com.landaren.astrolabe.core.common.executor
import com.landaren.astrolabe.core.meta.CallerCustomData
import com.landaren.astrolabe.core.plugin.BasePlugin
import com.landaren.astrolabe.crash_plugin.attachment.AttachmentFileConfig
import com.landaren.astrolabe.crash_plugin.attachment.AttachmentFileLocalRecordTool
import com.landaren.astrolabe.crash_plugin.attachment.AttachmentUploadManager
import com.landaren.astrolabe.crash_plugin.logger.LoggerImpl
import com.landaren.astrolabe.crash_plugin.task.AnrUploadTask
import com.landaren.astrolabe.crash_plugin.task.CrashUploadTask
import com.landaren.astrolabe.crash_plugin.task.LocalDumpCheckTask
import com.landaren.astrolabe.crash_plugin.track.CrashTrackConstants
import com.landaren.astrolabe.crash_plugin.track.CrashTrackManager
import com.landaren.astrolabe.log.log
import com.landaren.astrolabe.utils.Device
import java.io.File
import java.io.FileOutputStream
import org.json.JSONObject
import xcrash.TombstoneManager
import xcrash.XCrash

/**
 * 崩溃插件，基于 xCrash
 */
class CrashPlugin(private val config: CrashConfig) : BasePlugin<CrashACCConfig>() {

    companion object {
        private const val TAG = "CrashPlugin"
        /** 崩溃标志文件名 */
        private const val CRASH_FLAG_FILE_NAME = "last_crash.flag"
    }

    /**
     * Used as the startup-trace key and PluginId string.
     */
    override val ID = 1006

    override val NAME = "CrashPlugin"

    /**
     * Also reported as the version of the ANR entry in getStartUpTraceInfo.
     */
    override val VERSION = "2.53.4"

    /**
     * Copied from accConfig in init and checked in the crashHappen completion. It stays false if
     * init returns early, so no uploads are submitted in that case.
     */
    private var enableReport = false

    private var customData = CallerCustomData()

    /**
     * Custom-data updates are posted here so that every XCrash custom-data write runs on the main
     * thread.
     */
    private var mainHandler = Handler(Looper.getMainLooper())

    /**
     * Lets the first Core-side write clear any XCrash custom data set earlier, such as values from
     * setCustomData. This happens once per plugin instance.
     */
    private var hasCleanOwnerCustomData = false

    /**
     * 上一启动是否发生过崩溃，由本地标记判定
     */
    private var lastLaunchCrashed = false

    /**
     * Attachment config is set before initXCrash and initKeyData because both read
     * AttachmentFileConfig. The flag is read before the early returns, so it is consumed even when
     * the plugin ends up closed.
     */
    override fun init() {
        initAttachmentConfig()
        lastLaunchCrashed = readAndClearLastCrashInLocal()
        // With a null accConfig the whole block is skipped, leaving xCrash uninitialised without
        // any log.
        accConfig?.let {
            if (it.state == 0) {
                log.e(TAG, "close this crash plugin")
                return
            }else {
                log.i(TAG, "init CrashPlugin start")
            }

            val ctx = context
            if (ctx == null) {
                log.e(TAG, "init failed, context == null")
                return
            }
            enableReport = it.enableReport
            initXCrash(ctx, config, it)

            if (enableReport) {
                // Local dump checks run only when reporting is enabled, after the configured
                // uploadDelay.
                LocalDumpCheckTask.startLocalDumpCheckTask(this, it.uploadDelay)
            }

            initKeyData()
            log.i(TAG, "init CrashPlugin finish")
        }
    }

    private fun initAttachmentConfig() {
        val enableAttachmentUpload = config.enableAttachmentUpload ?: false
        AttachmentFileConfig.enableAttachmentUpload = enableAttachmentUpload
        if (!enableAttachmentUpload) {
            return
        }
        AttachmentFileConfig.uuid = config.uuid
        AttachmentFileConfig.attachmentPath = config.attachmentPath
        config.maxRetryCount?.let {
            AttachmentFileConfig.maxRetryCount = it
        }
        config.maxLargeFileChunkTimeout?.let {
            AttachmentFileConfig.maxLargeFileChunkTimeout = it
        }
        config.maxLargeFileUploadMemSize?.let {
            // Converts megabytes to bytes, for example 8 becomes 8 * 1024 * 1024 = 8388608.
            AttachmentFileConfig.maxLargeFileUploadMemSize = it * 1024 * 1024
        }
        config.maxLargeFileUploadThreadCount?.let {
            AttachmentFileConfig.maxLargeFileUploadThreadCount = it
        }
        config.chunkSize?.let {
            AttachmentFileConfig.preferredChunkSize = it * 1024 * 1024
        }
    }

    /**
     * 立刻上传本地Dump的日志记录
     */
    fun immediatelyUploadLocalDump() {
        // Uses the same task as init, but with a delay of 1 instead of uploadDelay and without
        // checking enableReport.
        LocalDumpCheckTask.startLocalDumpCheckTask(this, 1L)
    }

    /**
     * 从 Core 侧设置自定义属性，写入 XCrash 使崩溃文件中包含
     */
    override fun setCustomDataFromCore(key: String?, value: String?) {
        // A null key or value is dropped silently and nothing is posted.
        if (key == null || value == null) return
        mainHandler.post {
            if (!hasCleanOwnerCustomData) {
                XCrash.clearCustomData()
                hasCleanOwnerCustomData = true
            }
            XCrash.setCustomData(key, value)
        }
    }

    private fun initKeyData() {
        XCrash.setKeyData("BuildId", Params.App.buildId)
        XCrash.setKeyData("DeviceId", Device.getDeviceId())
        XCrash.setKeyData("Rom", Device.getRomName())
        XCrash.setKeyData("AppId", Params.App.appId)
        if (Params.App.globalUseDeviceName()){
            XCrash.setKeyData("DeviceName", Device.getDeviceName())
        }
        XCrash.setKeyData("SDKVersion", Astrolabe.sdkVersion)
        // 编译标识
        XCrash.setKeyData("CompileType", Params.App.compileType)
        // 区域标识
        XCrash.setKeyData("Area", Astrolabe.internalArea.value)
        XCrash.setKeyData("SymbolId", Params.App.symbolId)
        XCrash.setKeyData("LifecycleId", Params.App.lifecycleId)
        if (AttachmentFileConfig.enableAttachmentUpload) {
            AttachmentFileConfig.uuid?.takeIf { it.isNotEmpty() }?.let {
                XCrash.setKeyData("PlayerLogMsgId", it)
            }
        }
    }

    fun setCustomData(key: String?, value: String?) {
        // When Core supplies custom data, the call returns without touching either the local cache
        // or XCrash.
        Astrolabe.getCustomData()?.let {
            // Core 已提供自定义数据时不走插件层
            return
        }
        mainHandler.post {
            // XCrash is updated only when CallerCustomData.setCustomKey returns true.
            if (customData.setCustomKey(key, value))
                XCrash.setCustomData(key, value)
        }
    }

    /**
     * 获取当前崩溃插件中缓存的自定义数据
     * @return 自定义数据集合
     */
    fun getCustomData(): Map<String, String> {
        // Core data takes precedence; this map is what crashHappen serialises into the JSON passed
        // to CrashHandler.
        return Astrolabe.getCustomData() ?: customData.getCustomKeys()
    }

    fun getCrashConfig(): CrashConfig {
        return config
    }

    fun getCrashACCConfig(): CrashACCConfig? {
        return accConfig
    }

    /**
     * 合并 native 待处理崩溃记录时使用的 xCrash 日志目录；为空时回退到 filesDir/tombstones。
     */
    fun resolveCrashLogDirForMerge(): String {
        // Returns an empty string when there is no plugin context. Otherwise it prefers the
        // directory xCrash reports, then falls back to the same filesDir/tombstones path
        // getCrashFlagFile uses.
        val ctx = getPluginContext() ?: return ""
        val fromXCrash = XCrash.getLogDir()
        if (!fromXCrash.isNullOrEmpty()) {
            return fromXCrash
        }
        return File(ctx.filesDir, "tombstones").absolutePath
    }

    /**
     * 上一启动是否发生过崩溃，由本地标记判定
     */
    fun isLastLaunchCrashed(): Boolean = lastLaunchCrashed

    /**
     * 删除尚未上传的tombstones、anr及java目录下的日志
     */
    fun deleteUnsentReports() {
        // Delegates entirely to xCrash's TombstoneManager.
        TombstoneManager.clearAllTombstones()
    }

    private fun initXCrash(context: Context, config: CrashConfig, accConfig: CrashACCConfig) {
        val params = XCrash.InitParameters()

        if (accConfig.enableJavaCrashHandler) {
            params.enableJavaCrashHandler()
        } else {
            params.disableJavaCrashHandler()
        }

        if (accConfig.enableNativeCrashHandler) {
            params.enableNativeCrashHandler()
        } else {
            params.disableNativeCrashHandler()
        }

        if (accConfig.enableAnrHandler) {
            params.enableAnrCrashHandler()
        } else {
            params.disableAnrCrashHandler()
        }

        params.setAppVersion(Params.App.appVersionName)
        // 设置日志目录
        params.setLogDir(accConfig.crashDir)

        params.setLogger(LoggerImpl(log))

        params.setJavaCallback { logPath, emergency ->
            // 先同步写入崩溃标记
            writeLastCrashInLocal()
            // Empty strings replace nulls for the sync callback, but crashHappen still receives
            // the raw nullable values.
            config.crashCallBack?.onSyncCrash(CrashType.JAVA, logPath ?: "", emergency ?: "")
            crashHappen(CrashType.JAVA, logPath, emergency, config.crashCallBack)
        }

        params.setNativeCallback { logPath, emergency ->
            writeLastCrashInLocal()
            config.crashCallBack?.onSyncCrash(CrashType.NATIVE, logPath ?: "", emergency ?: "")
            crashHappen(CrashType.NATIVE, logPath, emergency, config.crashCallBack)
        }

        // ANR does not write the crash flag, so an ANR alone does not make isLastLaunchCrashed
        // true on the next launch.
        params.setAnrCallback { logPath, emergency ->
            config.crashCallBack?.onSyncCrash(CrashType.ANR, logPath ?: "", emergency ?: "")
            crashHappen(CrashType.ANR, logPath, emergency, config.crashCallBack)
        }
        params.setNativeDumpNetwork(false)
        params.setJavaDumpNetworkInfo(false)
        params.setAnrCheckProcessState(true)
        // Only return codes -1, -2 and -3 are tracked. Any other result is ignored, and setup
        // continues either way.
        when (XCrash.init(context, params)) {
            -1 -> CrashTrackManager.instance.report(CrashTrackConstants.ERR_INIT_CTX_NULL)
            -2 -> CrashTrackManager.instance.report(CrashTrackConstants.ERR_INIT_LOAD_SO_FAILED)
            -3 -> CrashTrackManager.instance.report(CrashTrackConstants.ERR_INIT_NATIVE_INIT_FAILED)
        }

        if (AttachmentFileConfig.enableAttachmentUpload) {
            val uuid = AttachmentFileConfig.uuid
            // A null uuid is passed as an empty string when attachment recording is on.
            XCrash.setAttachmentCrashRecordConfig(true, uuid ?: "")
        } else {
            XCrash.setAttachmentCrashRecordConfig(false, null)
        }

        // 合并上次 native 崩溃时生成的待处理记录
        AttachmentFileLocalRecordTool.mergeNativePendingCrashRecords(context, resolveCrashLogDirForMerge())

        if (AttachmentFileConfig.enableAttachmentUpload) {
            // Registered only when attachment upload is enabled. Exceptions are caught so a
            // failure here does not propagate back into xCrash.
            XCrash.setTombstoneDeleteCallback { fileList ->
                try {
                    if (fileList.isNotEmpty()) {
                        AttachmentUploadManager.onDumpFilesDeleted(this, fileList)
                    }
                } catch (e: Exception) {
                    log.e(TAG, "tombstoneDeleteCallback failed", e)
                }
            }
        }
    }

    /** 同步写入崩溃标记 */
    private fun writeLastCrashInLocal() {
        try {
            val ctx = context?.applicationContext ?: return
            val file = getCrashFlagFile(ctx)
            file.parentFile?.mkdirs()
            // The write is synced to the file descriptor so the flag reaches storage before the
            // crashing process dies. Readers check only that the file exists, not its content.
            FileOutputStream(file).use { out ->
                out.write("1".toByteArray(Charsets.UTF_8))
                out.fd.sync()
            }
        } catch (e: Exception) {
            log.e(TAG, "writeLastCrashInLocal failed", e)
        }
    }

    /** 读取并清理崩溃标记：存在即视为上次崩溃，读完即删 */
    private fun readAndClearLastCrashInLocal(): Boolean {
        return try {
            val ctx = context?.applicationContext ?: return false
            val file = getCrashFlagFile(ctx)
            if (!file.exists()) {
                return false
            }
            // A failed delete is only logged and the result is still true, so the file remains and
            // the next launch will also report a crash.
            if (!file.delete()) {
                log.w(TAG, "readAndClearLastCrashInLocal delete failed")
            }
            true
        } catch (e: Exception) {
            log.e(TAG, "readAndClearLastCrashInLocal failed", e)
            false
        }
    }

    private fun getCrashFlagFile(appContext: Context): File {
        val crashDir = config.crashDir
        // For example, an empty crashDir yields filesDir/tombstones/last_crash.flag.
        return if (crashDir.isNotEmpty()) {
            File(crashDir, CRASH_FLAG_FILE_NAME)
        } else {
            // 未设置 crashDir 时使用 filesDir/tombstones
            File(File(appContext.filesDir, "tombstones"), CRASH_FLAG_FILE_NAME)
        }
    }

    private fun crashHappen(type: CrashType, logPath: String?, emergency: String?, crashCallBack: CrashCallback?) {
        log.i(TAG, "crashHappen: type: ${type.name}, path: $logPath, emergency: $emergency")
        // 交给 CrashHandler 处理，回调中按类型提交上传任务
        CrashHandler().crashHappen(context, logPath, type, JSONObject(getCustomData()).toString().replace("\\/", "/")) {
            // return@crashHappen leaves only the completion lambda; CrashHandler has already
            // processed the crash by then.
            if (!enableReport) {
                log.i(TAG, "enableReport is false, skip crash upload")
                return@crashHappen
            }
            // ANR goes to AnrUploadTask. Java and native crashes go to CrashUploadTask with
            // isReStartUpload false, marking an upload from the crash callback rather than a later
            // check.
            when (type) {
                CrashType.ANR -> {
                    executor.submit(
                        AnrUploadTask(
                            plugin = this,
                            path = logPath,
                            emergency = emergency,
                            type = type,
                            crashCallback = crashCallBack,
                        )
                    )
                }
                else -> {
                    executor.submit(
                        CrashUploadTask(
                            plugin = this,
                            path = logPath,
                            emergency = emergency,
                            type = type,
                            isReStartUpload = false,
                            crashCallback = crashCallBack,
                        )
                    )
                }
            }
        }
    }

    /**
     * start, stop and destroy do nothing, so xCrash handlers installed by init stay in place.
     */
    override fun start() {

    }

    override fun stop() {

    }

    override fun destroy() {

    }

    override fun setKeyData(key: String?, value: String?) {
        // Passes straight through to XCrash, including null key or value.
        XCrash.setKeyData(key, value)
    }

    /**
     * The data argument is unused. The config is rebuilt from CrashConfig with state forced to 1,
     * so the closed state checked in init never comes from here.
     */
    override fun parseInitACCConfigData(data: Any): CrashACCConfig? {
        try {
            accConfig = CrashACCConfig()
            accConfig!!.also {
                it.state = 1
                it.enableJavaCrashHandler = config.enableJavaCrashHandler
                it.enableNativeCrashHandler = config.enableNativeCrashHandler
                it.enableAnrHandler = config.enableAnrHandler
                it.enableReport = config.enableReport
                it.enableUnityDoubleUploadLogic = config.enableUnityDoubleUploadLogic
                it.uploadDelay = config.uploadDelay
                it.crashDir = config.crashDir
            }
        } catch (e: Throwable) {
            // 忽略异常，返回当前配置
        }
        return accConfig
    }

    override fun getStartUpTraceInfo(): MutableMap<String, Any> {
        val map = mutableMapOf<String, Any>()
        val accConfig = accConfig ?: return map
        // Entries are added only when the Java or native handler is on. An ANR-only setup
        // therefore returns an empty map, and the 1002 entry appears only alongside this plugin's
        // own.
        val enable = accConfig.enableJavaCrashHandler || accConfig.enableNativeCrashHandler
        if (enable) {
            map[ID.toString()] = mapOf(
                "PluginName" to NAME,
                "PluginId" to ID.toString(),
                "PluginVersion" to VERSION
            )
            if (accConfig.enableAnrHandler) {
                map["1002"] = mapOf(
                    "PluginName" to "AnrPlugin",
                    "PluginId" to "1002",
                    "PluginVersion" to VERSION
                )
            }
        }
        return map
    }
}
