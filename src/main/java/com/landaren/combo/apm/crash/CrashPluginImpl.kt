/*
 * Builds a crash-reporting plugin from a parameter map and keeps it in this singleton. It then
 * forwards custom data, unsent-report deletion and start calls to that instance. buildPlugin must
 * run first: until then the stored plugin is null and every forwarding method does nothing. Each
 * build replaces the stored instance.
 */
package com.landaren.combo.apm.crash

import com.landaren.astrolabe.core.plugin.BasePlugin
import com.landaren.astrolabe.crash_plugin.CrashCallback
import com.landaren.astrolabe.crash_plugin.CrashConfig
import com.landaren.astrolabe.crash_plugin.CrashPlugin
import com.landaren.combo.module.apm.ICrashPluginListener
import com.landaren.combo.module.apm.consts.CrashConfigConsts

object CrashPluginImpl : ICrashPluginListener {
    private var crashPlugin: CrashPlugin?=null
    override fun buildPlugin(param: Map<String, Any?>): BasePlugin<*> {
        // Java crash, native crash and report handling are always on. ANR handling stays off
        // unless the map holds Boolean true. Each other value becomes null when it is missing or
        // of another type, so a Long retry count fails the Int cast and passes null. The timeout
        // accepts any Number, so 30L or 30.5 both become 30.
        val builder = CrashConfig.Builder()
            .setEnableJavaCrashHandler(true)
            .setEnableNativeCrashHandler(true)
            .setEnableReport(true)
            .setEnableAnrHandler(param[CrashConfigConsts.CRASH_CONFIG_ENABLE_ANR] as? Boolean ?: false)
            .setEnableAttachmentUpload(param[CrashConfigConsts.CRASH_CONFIG_ATTACHMENT_ENABLE] as? Boolean)
            .setUuid(param[CrashConfigConsts.CRASH_CONFIG_ATTACHMENT_UUID] as? String)
            .setAttachmentPath(param[CrashConfigConsts.CRASH_CONFIG_ATTACHMENT_PATH] as? String)
            .setMaxRetryCount(param[CrashConfigConsts.CRASH_CONFIG_ATTACHMENT_RETRY_COUNT] as? Int)
            .setMaxLargeFileUploadThreadCount(param[CrashConfigConsts.CRASH_CONFIG_ATTACHMENT_MAX_THREAD_COUNT] as? Int)
            .setMaxLargeFileUploadMemSize(param[CrashConfigConsts.CRASH_CONFIG_ATTACHMENT_MAX_MEM_SIZE] as? Int)
            .setMaxLargeFileChunkTimeout((param[CrashConfigConsts.CRASH_CONFIG_ATTACHMENT_TIMEOUT] as? Number)?.toInt())
            .setChunkSize(param[CrashConfigConsts.CRASH_CONFIG_ATTACHMENT_CHUNK_SIZE] as? Int)
            .setCrashCallBack(CrashCallbackImpl())
        val config = builder.build()
        crashPlugin=CrashPlugin(config)
        return crashPlugin as CrashPlugin
    }

    override fun setCustomData(key: String?, value: String?) {
        crashPlugin?.setCustomData(key,value)
    }

    override fun deleteUnsentReports() {
        crashPlugin?.deleteUnsentReports()
    }

    override fun start() {
        crashPlugin?.start()
    }
}
