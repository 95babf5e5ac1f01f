/*
 * Singleton of mutable process-wide settings; attachmentPath names the directory that the
 * attachment operator tool reads on every call.
 */
package com.landaren.astrolabe.crash_plugin.attachment

/**
 * 附件配置类
 * 用于配置上传相关的各种参数
 */
object AttachmentFileConfig {
    //配置类默认属性
    var attachmentPath: String? = null
    var uuid: String? = null
    var enableAttachmentUpload: Boolean = false
    var maxLargeFileUploadThreadCount: Int = 1
    var maxLargeFileUploadMemSize: Int = 10 * 1024 * 1024
    var maxLargeFileChunkTimeout: Int = 15
    var maxRetryCount: Int = 3
    var preferredChunkSize: Int = 2 * 1024 * 1024
}
