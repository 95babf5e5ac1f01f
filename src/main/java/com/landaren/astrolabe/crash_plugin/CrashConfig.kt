/*
 * Carries the crash plugin's settings: which handlers run (Java, native, ANR), whether reports are
 * made, the crash directory and upload delay, an optional callback, and limits for large-file and
 * attachment upload. Values are set on Builder, either by assigning its properties or through
 * chained setters that each return the same Builder, and build() then fixes them into read-only
 * properties. With the constructor private, build() is the only way to obtain a CrashConfig.
 */
package com.landaren.astrolabe.crash_plugin

/**
 * Copies the Builder's values once in build(); later Builder changes do not affect an already
 * built config.
 */
class CrashConfig private constructor(builder: Builder) {
    val enableReport: Boolean = builder.enableReport
    val crashDir: String = builder.crashDir
    /**
     * Inferred as Long from the Builder's default of 5000.
     */
    val uploadDelay = builder.uploadDelay
    val enableJavaCrashHandler = builder.enableJavaCrashHandler
    val enableNativeCrashHandler = builder.enableNativeCrashHandler
    val enableAnrHandler = builder.enableAnrHandler
    val enableUnityDoubleUploadLogic = builder.enableUnityDoubleUploadLogic


    val crashCallBack: CrashCallback? = builder.crashCallBack
    val uuid = builder.uuid
    val attachmentPath = builder.attachmentPath
    /**
     * Builder defaults are 1 thread, 10 for memory size, 15 for chunk timeout, 3 retries,
     * attachment upload off and chunk size 2.
     */
    val maxLargeFileUploadThreadCount = builder.maxLargeFileUploadThreadCount
    val maxLargeFileUploadMemSize = builder.maxLargeFileUploadMemSize
    val maxLargeFileChunkTimeout = builder.maxLargeFileChunkTimeout
    val maxRetryCount = builder.maxRetryCount
    val enableAttachmentUpload = builder.enableAttachmentUpload
    val chunkSize = builder.chunkSize

    class Builder {
        var crashCallBack: CrashCallback? = null
        var enableReport = true
        var crashDir = ""
        /**
         * 5 * 1000L = 5000 ms.
         */
        var uploadDelay = 5 * 1000L
        var enableJavaCrashHandler = true
        var enableNativeCrashHandler = true
        var enableAnrHandler = true
        var enableUnityDoubleUploadLogic = true
        /**
         * uuid and attachmentPath stay null until set, and no setter checks the values it
         * receives.
         */
        var uuid: String? = null
        var attachmentPath: String? = null
        /**
         * The nullable limits below are copied as-is; a null set on the Builder reaches the config
         * unchanged.
         */
        var maxLargeFileUploadThreadCount: Int? = 1
        var maxLargeFileUploadMemSize: Int? = 10
        var maxLargeFileChunkTimeout: Int? = 15
        var maxRetryCount: Int? = 3
        var enableAttachmentUpload: Boolean? = false
        var chunkSize: Int? = 2

        /**
         * Each setter is renamed on the JVM so it does not clash with the property's generated
         * setter of the same name, so Java calls builder.enableJavaCrashHandler(false).uuid(id) as
         * a chain.
         */
        @JvmName("enableJavaCrashHandler") fun setEnableJavaCrashHandler(v: Boolean) = apply { enableJavaCrashHandler = v }
        @JvmName("enableNativeCrashHandler") fun setEnableNativeCrashHandler(v: Boolean) = apply { enableNativeCrashHandler = v }
        @JvmName("enableReport") fun setEnableReport(v: Boolean) = apply { enableReport = v }
        @JvmName("enableAnrHandler") fun setEnableAnrHandler(v: Boolean) = apply { enableAnrHandler = v }
        @JvmName("enableAttachmentUpload") fun setEnableAttachmentUpload(v: Boolean?) = apply { enableAttachmentUpload = v }
        @JvmName("uuid") fun setUuid(v: String?) = apply { uuid = v }
        @JvmName("attachmentPath") fun setAttachmentPath(v: String?) = apply { attachmentPath = v }
        @JvmName("maxRetryCount") fun setMaxRetryCount(v: Int?) = apply { maxRetryCount = v }
        @JvmName("maxLargeFileUploadThreadCount") fun setMaxLargeFileUploadThreadCount(v: Int?) = apply { maxLargeFileUploadThreadCount = v }
        @JvmName("maxLargeFileUploadMemSize") fun setMaxLargeFileUploadMemSize(v: Int?) = apply { maxLargeFileUploadMemSize = v }
        @JvmName("maxLargeFileChunkTimeout") fun setMaxLargeFileChunkTimeout(v: Int?) = apply { maxLargeFileChunkTimeout = v }
        @JvmName("chunkSize") fun setChunkSize(v: Int?) = apply { chunkSize = v }
        @JvmName("crashCallBack") fun setCrashCallBack(v: CrashCallback?) = apply { crashCallBack = v }

        /**
         * Each call makes a new config, so one Builder can produce several configs that differ.
         */
        fun build(): CrashConfig {
            return CrashConfig(this)
        }
    }
}
