/*
 * Defines the string keys of the map that AstrolabePluginManager.buildCrashPlugin hands to the
 * crash listener: one key for the ANR flag and the rest for attachment upload.
 */
package com.landaren.combo.module.apm.consts

/**
 * 崩溃配置项
 */
object CrashConfigConsts {
    /**
     * This is the only key sent when no CrashConfig is given.
     */
    const val CRASH_CONFIG_ENABLE_ANR = "enableANR" // 是否支持ANR
    // 以下为Attachment相关配置项
    const val CRASH_CONFIG_ATTACHMENT_UUID = "uuid" // 业务方可定义的进程UUID
    const val CRASH_CONFIG_ATTACHMENT_PATH = "attachmentPath" // 附件文件存放路径
    const val CRASH_CONFIG_ATTACHMENT_MAX_THREAD_COUNT = "maxLargeFileUploadThreadCount" // 普通大文件上传最大线程数
    const val CRASH_CONFIG_ATTACHMENT_MAX_MEM_SIZE = "maxLargeFileUploadMemSize" // 普通大文件缓存最大内存数
    const val CRASH_CONFIG_ATTACHMENT_RETRY_COUNT = "maxRetryCount" // 最大重试次数
    const val CRASH_CONFIG_ATTACHMENT_TIMEOUT = "maxLargeFileChunkTimeout" // 超时时间
    const val CRASH_CONFIG_ATTACHMENT_ENABLE = "enableAttachmentUpload" // 是否支持上传附件
    const val CRASH_CONFIG_ATTACHMENT_CHUNK_SIZE = "chunkSize" // 分段上传的段数量
}
