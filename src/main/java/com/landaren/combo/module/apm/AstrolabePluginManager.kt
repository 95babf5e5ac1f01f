/*
 * Holds at most one listener per plugin kind (logback, OOM, block, crash, game log) and forwards
 * plugin building, start-up and reporting to whichever listener is registered. Callers must
 * register listeners before building or starting plugins. Each build method turns its arguments
 * into a string-keyed map for the listener's buildPlugin and returns null when no listener is set.
 * All of this state lives in this singleton object.
 */
package com.landaren.combo.module.apm

import com.landaren.astrolabe.core.plugin.BasePlugin
import com.landaren.combo.module.apm.consts.CrashConfigConsts
import com.landaren.combo.module.apm.params.CrashConfig
import com.landaren.combo.module.apm.params.LogbackPluginConfig

object AstrolabePluginManager {

    /**
     * A null slot makes every call aimed at that plugin a silent no-op that returns null or
     * nothing.
     */
    private var logbackPluginListener: ILogbackPluginListener? = null
    private var oomPluginListener: IOOMPluginListener? = null
    private var blockPluginListener: IBlockPluginListener? = null
    private var crashPluginListener: ICrashPluginListener? = null
    private var gameLogPluginListener: IGameLogPluginListener? = null

    /**
     * Like the other register methods, this replaces any listener set before, and no method clears
     * a slot back to null.
     */
    fun registerLogbackPluginListener(listener: ILogbackPluginListener) {
        this.logbackPluginListener = listener
    }

    fun registerOOMPluginListener(listener: IOOMPluginListener) {
        this.oomPluginListener = listener
    }

    fun registerBlockPluginListener(listener: IBlockPluginListener) {
        this.blockPluginListener = listener
    }

    fun registerCrashPluginListener(listener: ICrashPluginListener) {
        this.crashPluginListener = listener
    }

    fun registerGameLogPluginListener(listener: IGameLogPluginListener) {
        this.gameLogPluginListener = listener
    }

    /**
     * If crashConfig is null, the map carries only the ANR flag. Otherwise every attachment key is
     * filled, and null fields fall back to defaults. For example, a config with only uuid set
     * yields retry count 3, chunk size 2 and timeout 15L. A null enableANR is sent as false.
     */
    fun buildCrashPlugin(enableANR: Boolean? = false, crashConfig: CrashConfig?): BasePlugin<*>? {
        return crashPluginListener?.buildPlugin(crashConfig?.run {
            // map不支持null值，所以用默认值替代
            mapOf(
                CrashConfigConsts.CRASH_CONFIG_ENABLE_ANR to (enableANR ?: false),
                CrashConfigConsts.CRASH_CONFIG_ATTACHMENT_UUID to (this.uuid ?: ""),
                CrashConfigConsts.CRASH_CONFIG_ATTACHMENT_PATH to (this.attachment_path ?: ""),
                CrashConfigConsts.CRASH_CONFIG_ATTACHMENT_MAX_THREAD_COUNT to (this.max_large_file_upload_thread_count
                    ?: 1),
                CrashConfigConsts.CRASH_CONFIG_ATTACHMENT_MAX_MEM_SIZE to (this.max_large_file_upload_mem_size
                    ?: 10),
                CrashConfigConsts.CRASH_CONFIG_ATTACHMENT_RETRY_COUNT to (this.max_retry_count ?: 3),
                CrashConfigConsts.CRASH_CONFIG_ATTACHMENT_TIMEOUT to (this.max_large_file_chunk_timeout
                    ?: 15L),
                CrashConfigConsts.CRASH_CONFIG_ATTACHMENT_ENABLE to (this.enable_attachment_upload
                    ?: false),
                CrashConfigConsts.CRASH_CONFIG_ATTACHMENT_CHUNK_SIZE to (this.chunk_size ?: 2)
            )
        } ?: mapOf<String, Any>(CrashConfigConsts.CRASH_CONFIG_ENABLE_ANR to (enableANR ?: false)))
    }

    fun buildGameLogPlugin(): BasePlugin<*>? {
        return gameLogPluginListener?.buildPlugin()
    }

    fun buildBlockPlugin(
        enableArm64Fp: Boolean = true,
        monitorType: String?
    ): BasePlugin<*>? {
        // enableArm64Fp is always written. monitorType is added only when it is non-null, so the
        // listener sees a missing key rather than a null value.
        return blockPluginListener?.buildPlugin(mutableMapOf<String, Any>().also {
            it["enableArm64Fp"] = enableArm64Fp
            monitorType?.run {
                it["monitorType"] = this
            }
        })
    }

    fun buildOOMPlugin(loopInterval: Long?): BasePlugin<*>? {
        // A null loopInterval leaves the map empty, so the listener gets no loopInterval key.
        return oomPluginListener?.buildPlugin(mutableMapOf<String, Any>().also {
            loopInterval?.apply {
                it["loopInterval"] = this
            }
        })
    }

    fun buildLogbackPlugin(config: LogbackPluginConfig): BasePlugin<*>? =
        logbackPluginListener?.buildPlugin(mutableMapOf<String, Any?>().also {
            it["enableRetrieve"] = config.enable_retrieve
            it["publicToken"] = config.public_token
            it["logLevel"] = config.log_level
            it["singleFileMaxSize"] = config.single_file_max_size
            it["expiredDays"] = config.expired_days
            it["maxCacheSize"] = config.max_cache_size
        })

    /**
     * Starts registered listeners in a fixed order, crash first and logback last, and skips any
     * slot left empty.
     */
    fun start() {
        this.crashPluginListener?.start()
        this.gameLogPluginListener?.start()
        this.blockPluginListener?.start()
        this.oomPluginListener?.start()
        this.logbackPluginListener?.start()
    }

    /**
     * Only the crash listener receives custom data, and null keys or values are passed through
     * unchanged.
     */
    fun setCustomData(key: String?, value: String?) {
        this.crashPluginListener?.setCustomData(key, value)
    }

    fun deleteUnsentReports() {
        this.crashPluginListener?.deleteUnsentReports()
    }

    fun gamelogReport(
        logType: String,
        stackTrace: String,
        title: String,
        isHighPriority: Boolean,
        customData: Map<String, String>?
    ) {
        this.gameLogPluginListener?.report(
            logType,
            stackTrace,
            title,
            isHighPriority,
            customData
        )
    }

    fun blockReport(
        tid: Int,
        dumpThreadType: Int,
        tag: String,
        duration: String,
        timestamp: String,
        customData: Map<String, String>?
    ) {
        this.blockPluginListener?.report(
            tid, dumpThreadType, tag, duration, timestamp, customData
        )
    }
}
