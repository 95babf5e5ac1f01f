/*
 * Tracks crash attachments from save to upload. Each record ties a dump log path to the uuid of a
 * zipped attachment; it is appended to a local record store, flagged when the dump upload
 * succeeds, and later sent in chunks through the native wrapper. Each public function returns at
 * once when AttachmentFileConfig.enableAttachmentUpload is off, and turns exceptions into a log
 * line plus a CrashTrackManager report, so callers never see them. uploadAttachment runs under the
 * isUploading flag in a fixed order: it removes attachment files that have no record, trims the
 * store to MAX_RECORD_COUNT, then walks the records from getAllUploadedRecords. A successful
 * upload and a deleted dump file both remove the record and its file together.
 */
package com.landaren.astrolabe.crash_plugin.attachment

import android.content.Context

import com.landaren.astrolabe.core.common.Params
import com.landaren.astrolabe.crash_plugin.CrashPlugin
import com.landaren.astrolabe.crash_plugin.model.CrashRecord
import com.landaren.astrolabe.crash_plugin.task.AttachmentUploadTask
import com.landaren.astrolabe.crash_plugin.track.CrashTrackConstants
import com.landaren.astrolabe.crash_plugin.track.CrashTrackManager
import com.landaren.astrolabe.log.log
import com.landaren.astrolabe.utils.native_.astrolabeNativeWrapper

import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONObject

/**
 * 附件上传管理类
 * 
 * 功能：
 * - 管理崩溃附件的保存、上传和清理
 */
object AttachmentUploadManager {
    private const val TAG = "AttachmentUploadManager"
    /**
     * Cap passed to limitRecordsCount at the start of each upload pass. The uuids it returns have
     * their files deleted right away, which keeps the directory in step with the trimmed store.
     */
    private const val MAX_RECORD_COUNT = 20
    
    /**
     * 并发上传标志
     * 用于防止同一时间有两个线程在上传附件文件分片
     */
    private val isUploading = AtomicBoolean(false)

    /**
     * 保存崩溃记录到 LocalRecord
     * 
     * @param context 上下文
     * @param logPath 日志的唯一标识符
     * @param uuid 附件压缩文件的唯一标识符
     */
    fun saveCrashRecord(
        context: Context?,
        logPath: String?,
        uuid: String?,
    ) {
        // The checks run in this order, and each failure just returns. Nothing is written, and the
        // null or empty cases only log a warning; none are reported to CrashTrackManager.
        if (!AttachmentFileConfig.enableAttachmentUpload) return
        if (context == null) {
            log.w(TAG, "saveCrashRecord: context is null")
            return
        }
        if (logPath.isNullOrEmpty()) {
            log.w(TAG, "saveCrashRecord: logPath is null or empty")
            return
        }
        if (uuid.isNullOrEmpty()) {
            log.w(TAG, "saveCrashRecord: uuid is null or empty")
            return
        }

        try {
            // The timestamp is taken when the record is saved, with System.currentTimeMillis.
            val record = CrashRecord(
                logPath,
                uuid,
                System.currentTimeMillis()
            )
            AttachmentFileLocalRecordTool.appendRecord(context, record)
            log.d(TAG, "saveCrashRecord success: uuid=$uuid, logPath=$logPath")
        } catch (e: Exception) {
            // A failure while building or appending the record is logged and reported with
            // ERR_ATTACHMENT_THROW_EXCEPTION, not rethrown, so the crash path that calls this
            // keeps going.
            log.e(TAG, "saveCrashRecord failed, uuid: $uuid, logPath: $logPath", e)
            CrashTrackManager.instance.report(
                CrashTrackConstants.ERR_ATTACHMENT_THROW_EXCEPTION,
                e,
                "saveCrashRecord throw exception, logPath=$logPath, uuid=$uuid"
            )
        }
    }

    /**
     * dump日志文件上报成功回调
     * 
     * @param plugin 插件实例
     * @param logPath 日志的唯一标识符
     */
    fun onDumpUploadSuccess(plugin: CrashPlugin, logPath: String) {
        if (!AttachmentFileConfig.enableAttachmentUpload) return
        try {
            // Always passes true; nothing in this object passes false. The helper catches its own
            // exceptions, so the success log below also prints when the helper returned early or
            // failed.
            updateDumpUploadedStatus(plugin.getPluginContext(), logPath, true)
            log.d(TAG, "onDumpUploadSuccess: logPath=$logPath, dump uploaded status updated")
        } catch (e: Exception) {
            log.e(TAG, "onDumpUploadSuccess failed, logPath: $logPath", e)
            CrashTrackManager.instance.report(
                CrashTrackConstants.ERR_ATTACHMENT_THROW_EXCEPTION,
                e,
                "onDumpUploadSuccess throw exception, logPath=$logPath"
            )
        }
    }

    /**
     * Repeats the enable check and has its own catch that reports. So an exception from the record
     * tool is reported here, and the outer catch in onDumpUploadSuccess only sees failures from
     * getPluginContext or logging.
     */
    private fun updateDumpUploadedStatus(context: Context?, logPath: String, isUploaded: Boolean) {
        if (!AttachmentFileConfig.enableAttachmentUpload) return
        if (context == null) {
            log.w(TAG, "updateDumpUploadedStatus: context is null")
            return
        }
        try {
            AttachmentFileLocalRecordTool.updateDumpUploadedStatus(context, logPath, isUploaded)
            log.d(TAG, "updateDumpUploadedStatus: logPath=$logPath, uploaded=$isUploaded")
        } catch (e: Exception) {
            log.e(TAG, "updateDumpUploadedStatus failed, logPath: $logPath, uploaded: $isUploaded", e)
            CrashTrackManager.instance.report(
                CrashTrackConstants.ERR_ATTACHMENT_THROW_EXCEPTION,
                e,
                "updateDumpUploadedStatus throw exception, logPath=$logPath, uploaded=$isUploaded"
            )
        }
    }

    /**
     * 尝试触发附件上传
     * 
     * @param plugin 插件实例
     */
    fun tryTriggerAttachmentUpload(plugin: CrashPlugin) {
        if (!AttachmentFileConfig.enableAttachmentUpload) return
        try {
            // Only exceptions thrown synchronously by startUpload reach the catch below.
            AttachmentUploadTask.startUpload(plugin)
            log.d(TAG, "tryTriggerAttachmentUpload: triggered")
        } catch (e: Exception) {
            log.e(TAG, "tryTriggerAttachmentUpload failed", e)
            CrashTrackManager.instance.report(
                CrashTrackConstants.ERR_ATTACHMENT_THROW_EXCEPTION,
                e,
                "tryTriggerAttachmentUpload throw exception"
            )
        }
    }

    /**
     * 删除附件文件
     * 
     * @param plugin 插件实例
     * @param logPath 日志的唯一标识符
     */
    fun deleteAttachmentFile(plugin: CrashPlugin, logPath: String) {
        if (!AttachmentFileConfig.enableAttachmentUpload) return
        try {
            // cleanupRecordAndAttachment swallows its own exceptions without reporting them. The
            // report below therefore fires only for failures outside it, and the debug line prints
            // even when no record matched.
            cleanupRecordAndAttachment(plugin.getPluginContext(), logPath)
            log.d(TAG, "deleteAttachmentFile: logPath=$logPath")
        } catch (e: Exception) {
            log.e(TAG, "deleteAttachmentFile failed, logPath: $logPath", e)
            CrashTrackManager.instance.report(
                CrashTrackConstants.ERR_ATTACHMENT_THROW_EXCEPTION,
                e,
                "deleteAttachmentFile throw exception, logPath=$logPath"
            )
        }
    }

    /**
     * 清理记录和对应的附件文件
     * 根据logPath删除对应的记录和文件
     * 
     * @param context 上下文
     * @param logPath 日志的唯一标识符
     */
    private fun cleanupRecordAndAttachment(context: Context?, logPath: String) {
        if (!AttachmentFileConfig.enableAttachmentUpload) return
        if (context == null) {
            log.w(TAG, "cleanupRecordAndAttachment: context is null")
            return
        }

        try {
            // 1. 根据 logPath 获取记录，获取对应的 uuid
            val record = AttachmentFileLocalRecordTool.getRecordByLogPath(context, logPath)
            // With no record, neither the record nor any file is touched. An attachment file left
            // without a record is removed later by cleanupOrphanAttachmentFiles.
            if (record == null) {
                log.d(TAG, "cleanupRecordAndAttachment: no record found for logPath=$logPath")
                return
            }

            // The uuid must be read before the record is deleted, because afterwards it can no
            // longer be looked up by logPath.
            val uuid = record.uuid
            
            // 2. 从 LocalRecord 文件中删除该记录
            val recordDeleted = AttachmentFileLocalRecordTool.deleteRecordByLogPath(context, logPath)

            // 3. 删除对应的附件文件
            val fileDeleted = AttachmentFileOperatorTool.deleteFileByUuid(uuid)

            // The file deletion is attempted even if the record deletion failed. A partial result
            // is only warned about, not reported and not retried.
            if (recordDeleted && fileDeleted) {
                log.d(TAG, "cleanupRecordAndAttachment success: uuid=$uuid, logPath=$logPath")
            } else {
                log.w(
                    TAG,
                    "cleanupRecordAndAttachment incomplete: uuid=$uuid, logPath=$logPath, " +
                            "recordDeleted=$recordDeleted, fileDeleted=$fileDeleted"
                )
            }
        } catch (e: Exception) {
            // Unlike the public entry points, exceptions here are only logged, never sent to
            // CrashTrackManager.
            log.e(TAG, "cleanupRecordAndAttachment failed, logPath: $logPath", e)
        }
    }

    /**
     * 清理attachment文件夹中不在LocalRecord中的文件
     * 由 uploadAttachment 调用
     * 
     * @param context 上下文
     */
    private fun cleanupOrphanAttachmentFiles(context: Context?) {
        // There is no enable check here; the only caller, uploadAttachment, has already checked
        // it.
        if (context == null) {
            log.w(TAG, "cleanupOrphanAttachmentFiles: context is null")
            return
        }
        try {
            // 1. 创建临时的集合，读取 attachment Record 文件中的所有记录中 uuid
            val uuidSet = AttachmentFileLocalRecordTool.getAllRecords(context)
                .map { it.uuid }
                .toMutableSet()
            log.d(TAG, "cleanupOrphanAttachmentFiles: found ${uuidSet.size} records")
            
            // 2. 主动保留当前正在传输的 zip 包的 uuid，防止误删
            val currentUuid = AttachmentFileConfig.uuid
            // A null or empty current uuid adds nothing, so every file without a record becomes
            // deletable.
            if (!currentUuid.isNullOrEmpty()) {
                uuidSet.add(currentUuid)
                log.d(TAG, "cleanupOrphanAttachmentFiles: protected current uuid: $currentUuid")
            }
            
            // 3. 读取attachment文件夹中的所有文件
            //    Map 的 key 为 uuid，value 为文件路径
            val fileMap = AttachmentFileOperatorTool.getAllFilePaths()
            log.d(TAG, "cleanupOrphanAttachmentFiles: found ${fileMap.size} files in attachment directory")
            
            // 4. 对比两个集合，找出需要删除的孤立文件
            //    （文件系统中存在但 LocalRecord 文件中不存在 uuid与当前正在传输的压缩包uuid不同）
            val orphanUuids = fileMap.keys.filter { 
                // Example: records hold uuids {a, b}, the current uuid is c, and the directory
                // holds {a, c, d}. Only d passes this filter and is deleted.
                !uuidSet.contains(it)
            }
            
            if (orphanUuids.isEmpty()) {
                log.d(TAG, "cleanupOrphanAttachmentFiles: no orphan files found")
                return
            }
            
            log.d(TAG, "cleanupOrphanAttachmentFiles: found ${orphanUuids.size} orphan files, uuids: $orphanUuids")
            // The returned count may be lower than orphanUuids.size. The shortfall is only logged;
            // the remaining files are found again on the next pass.
            val deletedCount = AttachmentFileOperatorTool.deleteFilesByUuids(orphanUuids)
            log.d(TAG, "cleanupOrphanAttachmentFiles: deleted $deletedCount/${orphanUuids.size} orphan files")
        } catch (e: Exception) {
            log.e(TAG, "cleanupOrphanAttachmentFiles failed", e)
        }
    }

    /**
     * dump日志文件被删除后，清理对应的记录和附件文件
     * 
     * @param plugin 插件实例
     * @param logPaths 被删除的 logPath 列表
     */
    fun onDumpFilesDeleted(plugin: CrashPlugin, logPaths: List<String>) {
        if (!AttachmentFileConfig.enableAttachmentUpload) return
        try {
            cleanupRecordsAndAttachments(plugin.getPluginContext(), logPaths)
            // The count logged is the number of paths passed in, not the number of records or
            // files actually removed.
            log.d(TAG, "onDumpFilesDeleted: deleted ${logPaths.size} dump files")
        } catch (e: Exception) {
            log.e(TAG, "onDumpFilesDeleted failed", e)
            CrashTrackManager.instance.report(
                CrashTrackConstants.ERR_ATTACHMENT_THROW_EXCEPTION,
                e,
                "onDumpFilesDeleted throw exception"
            )
        }
    }

    /**
     * LocalRecord 文件中移除对应的记录，然后删除附件文件
     * 根据logPath删除attachment Record 和 attachment文件
     * 由 onDumpFilesDeleted 调用
     * 
     * @param context 上下文
     * @param logPaths logPath 列表
     */
    private fun cleanupRecordsAndAttachments(context: Context?, logPaths: List<String>) {
        if (!AttachmentFileConfig.enableAttachmentUpload) return
        if (context == null) {
            log.w(TAG, "cleanupRecordsAndAttachments: context is null")
            return
        }
        // An empty list returns before the record store is read.
        if (logPaths.isEmpty()) {
            return
        }

        try {
            // 1. Attachment Record 文件中查找对应的 uuid
            val allRecords = AttachmentFileLocalRecordTool.getAllRecords(context)
            val uuids = mutableListOf<String>()
            
            logPaths.forEach { logPath ->
                try {
                    val record = allRecords.find { it.logPath == logPath }
                    if (record != null) {
                        uuids.add(record.uuid)
                    }
                } catch (e: Exception) {
                    log.e(TAG, "cleanupRecordsAndAttachments: find record failed, logPath: $logPath", e)
                }
            }
            
            // 2. Attachment Record 文件中，删除所有包含 log_path 的记录
            val recordDeletedCount = AttachmentFileLocalRecordTool.deleteRecordsByLogPaths(context, logPaths)
            
            // 3. 删除对应的附件文件
            if (uuids.isNotEmpty()) {
                // Only uuids found in the snapshot are deleted. A path that had no record removes
                // no file, even if an orphan file exists; that file waits for the orphan cleanup.
                val fileDeletedCount = AttachmentFileOperatorTool.deleteFilesByUuids(uuids)
                log.d(
                    TAG,
                    "cleanupRecordsAndAttachments: deleted $recordDeletedCount records, $fileDeletedCount files"
                )
            } else {
                log.d(TAG, "cleanupRecordsAndAttachments: no uuids to delete, deleted $recordDeletedCount records")
            }
        } catch (e: Exception) {
            log.e(TAG, "cleanupRecordsAndAttachments failed, logPaths count: ${logPaths.size}", e)
        }
    }

    /**
     * 执行附件上传逻辑
     * 1. 上传成功后，删除成功上传的附件的zip文件以及对应的记录
     * 2. 继续上传，直到上传完需要上传的附件
     * 3. 附件上传失败后则跳过，不进行重试
     * 
     * 上传过程中如果附件压缩包不存在，则清理对应记录并继续上传下一个文件
     * 
     * @param plugin 插件实例
     */
    internal fun uploadAttachment(plugin: CrashPlugin) {
        if (!AttachmentFileConfig.enableAttachmentUpload) return

        // 防止并发上传
        if (!isUploading.compareAndSet(false, true)) {
            // A caller that finds a pass already running returns without queuing. This return sits
            // before the try, so it does not clear a flag owned by the other thread.
            return
        }
        // Every exit after the flag is taken goes through the finally that clears it, including
        // the null-context return and thrown exceptions. Exceptions are not caught at this level,
        // so they reach the caller.
        try {
            val context = plugin.getPluginContext()
            if (context == null) {
                log.w(TAG, "uploadAttachment: context is null")
                return
            }

            // Orphans are judged against the store before it is trimmed. This is why files of the
            // records dropped by limitRecordsCount must be deleted explicitly just below.
            cleanupOrphanAttachmentFiles(context)

            // 清理记录数限制
            val deletedRecordUuids = AttachmentFileLocalRecordTool.limitRecordsCount(context, MAX_RECORD_COUNT)
            if (deletedRecordUuids.isNotEmpty()) {
                val deletedFileCount = AttachmentFileOperatorTool.deleteFilesByUuids(deletedRecordUuids)
                log.d(
                    TAG,
                    "uploadAttachment: limitRecordsCount completed, deleted ${deletedRecordUuids.size} records, $deletedFileCount files"
                )
            }

            // 遍历 attachment Record，根据记录中的 uuid 对申请上传
            val uploadedRecords = AttachmentFileLocalRecordTool.getAllUploadedRecords(context)
            // If no record is eligible, the pass ends after cleanup and uploads nothing.
            if (uploadedRecords.isEmpty()) {
                log.d(TAG, "uploadAttachment: no uploaded record found")
                return
            }

            log.i(TAG, "uploadAttachment: found ${uploadedRecords.size} uploaded records, start uploading in order")

            // 遍历上传队列
            for (uploadedRecord in uploadedRecords) {
                try {
                    val uuid = uploadedRecord.uuid
                    val filePath = AttachmentFileOperatorTool.getFilePathByUuid(uuid)
                    // The file is missing, so cleanupRecordAndAttachment removes the record by
                    // logPath. Its own attempt to delete the file then fails, and it logs the
                    // cleanup as incomplete.
                    if (filePath == null) {
                        log.w(
                            TAG,
                            "uploadAttachment: file not found for uuid: $uuid, logPath: ${uploadedRecord.logPath}, skip"
                        )
                        // 文件不存在，清理记录后跳过
                        cleanupRecordAndAttachment(context, uploadedRecord.logPath)
                        continue
                    }

                    // 准备上传参数
                    val uploadParams = JSONObject().apply {
                        // The object is serialized to a string for the native call. The uuid
                        // doubles as msg_id, and the chunking, thread, memory, timeout and retry
                        // limits all come from AttachmentFileConfig.
                        put("app_id", Params.App.appId)
                        put("msg_id", uuid)
                        put("file_path", filePath)
                        put("max_large_file_upload_thread_count", AttachmentFileConfig.maxLargeFileUploadThreadCount)
                        put("max_large_file_upload_mem_size", AttachmentFileConfig.maxLargeFileUploadMemSize)
                        put("max_large_file_chunk_timeout", AttachmentFileConfig.maxLargeFileChunkTimeout)
                        put("max_retry_count", AttachmentFileConfig.maxRetryCount)
                        put("preferred_chunk_size", AttachmentFileConfig.preferredChunkSize)
                    }

                    log.i(TAG, "uploadAttachment: start uploading uuid: $uuid, file: $filePath")

                    // 分块上传附件
                    val uploadResult = try {
                        // An exception from the native call is mapped to -1, so it takes the same
                        // branch as a non-zero failure code.
                        astrolabeNativeWrapper.uploadFileByChunks(uploadParams.toString())
                    } catch (e: Exception) {
                        log.e(TAG, "uploadAttachment: native uploadFileByChunks exception for uuid: $uuid", e)
                        -1
                    }

                    // Only 0 counts as success. Any other result leaves the record and the zip in
                    // place, so later passes pick them up again.
                    if (uploadResult == 0) {
                        // 远程上传成功，清理记录和附件文件
                        log.i(TAG, "uploadAttachment: upload success for uuid: $uuid")
                        // After an upload, the record is deleted by uuid. The missing-file branch
                        // deletes by logPath instead.
                        val recordDeleted = AttachmentFileLocalRecordTool.deleteRecordByUuid(context, uuid)
                        val fileDeleted = AttachmentFileOperatorTool.deleteFileByUuid(uuid)

                        if (recordDeleted && fileDeleted) {
                            log.d(TAG, "uploadAttachment: cleanup success for uuid: $uuid")
                        } else {
                            log.w(
                                TAG,
                                "uploadAttachment: cleanup incomplete for uuid: $uuid, " +
                                        "recordDeleted=$recordDeleted, fileDeleted=$fileDeleted"
                            )
                        }
                    } else {
                        log.w(
                            TAG,
                            "uploadAttachment: upload failed for uuid: $uuid, result: $uploadResult, " +
                                    "will continue with next record"
                        )
                    }
                } catch (e: Exception) {
                    // This catch covers failures from JSON building, path lookup or cleanup for a
                    // single record, so the loop moves on to the next one.
                    log.e(TAG, "uploadAttachment: process record failed for uuid: ${uploadedRecord.uuid}, logPath: ${uploadedRecord.logPath}", e)
                }
            }
        } finally {
            // Releases the flag so that the next trigger can start a new pass.
            isUploading.set(false)
        }
    }
}
