/*
 * Hands a plugin's attachment upload to the shared single-thread executor, so it runs off the
 * caller's thread and queued behind earlier submissions.
 */
package com.landaren.astrolabe.crash_plugin.task

import com.landaren.astrolabe.core.common.singleExecutor
import com.landaren.astrolabe.crash_plugin.CrashPlugin
import com.landaren.astrolabe.crash_plugin.attachment.AttachmentUploadManager
import com.landaren.astrolabe.log.log

/**
 * 附件上传任务（单例）。
 */
internal object AttachmentUploadTask {
    private const val TAG = "AttachmentUploadTask"

    /** 在单线程池中执行附件上传 */
    fun startUpload(plugin: CrashPlugin) {
        singleExecutor.submit {
            try {
                AttachmentUploadManager.uploadAttachment(plugin)
            } catch (e: Exception) {
                log.e(TAG, "startUpload failed", e)
            }
        }
    }
}
