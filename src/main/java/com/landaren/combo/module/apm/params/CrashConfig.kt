/*
 * Groups crash settings for attachments and chunked large-file uploads, nested in
 * APMPluginConfig.crash_config.
 */
package com.landaren.combo.module.apm.params

/**
 * Only enable_attachment_upload has a default (false); every other argument must be supplied, null
 * allowed.
 */
data class CrashConfig(
    var uuid:String?,
    var attachment_path:String?,
    var max_large_file_upload_thread_count:Int?,
    var max_large_file_upload_mem_size:Int?,
    var max_large_file_chunk_timeout:Long?,
    var max_retry_count:Int?,
    var enable_attachment_upload:Boolean?=false,
    var chunk_size:Int?
)
