package com.landaren.combo.apm.crash

import com.landaren.astrolabe.core.plugin.BasePlugin
import com.landaren.astrolabe.crash_plugin.CrashCallback
import com.landaren.astrolabe.crash_plugin.CrashConfig
import com.landaren.astrolabe.crash_plugin.CrashPlugin
import com.landaren.combo.module.apm.ICrashPluginListener

object CrashPluginImpl : ICrashPluginListener {
    private var crashPlugin: CrashPlugin?=null
    override fun buildPlugin(param: Map<String, Any?>): BasePlugin<*> {
        // Java and native crash handlers and reporting are always on. ANR handling stays off
        // unless "enableANR" holds a Boolean true. Any other key that is missing or has another
        // type (a Long for "maxRetryCount", say) reaches the builder as null.
        val builder = CrashConfig.Builder()
            .setEnableJavaCrashHandler(true)
            .setEnableNativeCrashHandler(true)
            .setEnableReport(true)
            .setEnableAnrHandler(param["enableANR"]as? Boolean ?: false)
            .setEnableAttachmentUpload(param["enableAttachmentUpload"] as? Boolean)
            .setUuid(param["uuid"] as? String)
            .setAttachmentPath(param["attachmentPath"] as? String)
            .setMaxRetryCount(param["maxRetryCount"] as? Int)
            .setMaxLargeFileUploadThreadCount(param["maxLargeFileUploadThreadCount"] as? Int)
            .setMaxLargeFileUploadMemSize(param["maxLargeFileUploadMemSize"] as? Int)
            .setMaxLargeFileChunkTimeout((param["maxLargeFileChunkTimeout"] as? Number)?.toInt())
            .setChunkSize(param["chunkSize"] as? Int)
            .setCrashCallBack(CrashCallbackImpl())
        val config = builder.build()
        crashPlugin=CrashPlugin(config)
        return crashPlugin as CrashPlugin
    }

    /**
     * This and the calls below do nothing until buildPlugin has run.
     */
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
