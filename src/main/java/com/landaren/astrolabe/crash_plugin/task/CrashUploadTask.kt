/*
 * Uploads a parsed Java or native crash tombstone as a CrashEvent, after BaseUploadTask.run has
 * parsed the file. Before sending, it drops tombstones whose matching stack is blank, deleting
 * them along with their attachment files. When the plugin config enables it, UnityMultiUploadLogic
 * may also skip the upload, using isReStartUpload. From the first BaseCallback handler the
 * tombstone is deleted, AttachmentUploadManager is told the dump succeeded and attachment upload
 * is tried, in that order.
 */
package com.landaren.astrolabe.crash_plugin.task

import com.landaren.astrolabe.core.event.BaseCallback
import com.landaren.astrolabe.crash_plugin.CrashCallback
import com.landaren.astrolabe.crash_plugin.CrashPlugin
import com.landaren.astrolabe.crash_plugin.CrashType
import com.landaren.astrolabe.crash_plugin.attachment.AttachmentUploadManager
import com.landaren.astrolabe.crash_plugin.event.CrashEvent
import com.landaren.astrolabe.crash_plugin.logic.UnityMultiUploadLogic
import com.landaren.astrolabe.crash_plugin.track.CrashTrackConstants
import com.landaren.astrolabe.crash_plugin.track.CrashTrackManager
import com.landaren.astrolabe.log.log

open class CrashUploadTask(
    plugin: CrashPlugin,
    path: String?,
    emergency: String?,
    type: Enum<CrashType>,
    private val isReStartUpload: Boolean,
    crashCallback: CrashCallback?
) : BaseUploadTask(plugin, path, emergency, type, crashCallback) {
    companion object {
        private const val TAG = "CrashUploadTask"
    }

    override fun upload(plugin: CrashPlugin, logPath: String, parsedMap: Map<String, String?>) {
        if (parsedMap.isEmpty()) {
            log.e(TAG, "upload file, parsedMap is null or empty")
            CrashTrackManager.instance.report(CrashTrackConstants.ERR_REPORT_PARAMS_MAP_IS_EMPTY)
            return
        }

        // Only "java" and "native" types have their stack checked; any other or missing Crash type
        // goes on to upload unchecked.
        when (parsedMap["Crash type"]) {
            "java" -> {
                val javaStackTrace = parsedMap["java stacktrace"]
                if (javaStackTrace.isNullOrBlank()) {
                    log.e(TAG, "the java stack does not exist in the java tombstone")
                    CrashTrackManager.instance.report(CrashTrackConstants.ERR_REPORT_JAVA_STACK_STRACE_NOT_FOUND)
                    deleteTombstoneExt(logPath)
                    // java 堆栈缺失、跳过上传时，同步清理对应附件文件
                    AttachmentUploadManager.deleteAttachmentFile(plugin, logPath)
                    return
                }
            }
            "native" -> {
                val backtrace = parsedMap["backtrace"]
                if (backtrace.isNullOrBlank()) {
                    log.e(TAG, "the native stack does not exist in the native tombstone")
                    CrashTrackManager.instance.report(CrashTrackConstants.ERR_REPORT_NATIVE_STACK_STRACE_NOT_FOUND)
                    deleteTombstoneExt(logPath)
                    // native 堆栈缺失、跳过上传时，同步清理对应附件文件
                    AttachmentUploadManager.deleteAttachmentFile(plugin, logPath)
                    return
                }
            }
        }


        val config = plugin.getCrashACCConfig()
        // A null config counts as disabled, so the Unity check is skipped.
        if (config != null && config.enableUnityDoubleUploadLogic) {
            // Unity 多次上报处理，返回 true 时跳过本次上报
            try {
                if (UnityMultiUploadLogic.doUnityMultiUploadLogic(logPath, parsedMap, isReStartUpload)) {
                    log.w(TAG, "doUnityMultiUploadLogic, skip this pipeline")
                    // Skipping returns without deleting the tombstone or its attachment file.
                    return
                }
            } catch (ex: Throwable) {
                log.e(TAG, "doUnityMultiUploadLogic failed $ex")
                CrashTrackManager.instance.report(CrashTrackConstants.ERR_REPORT_DO_UNITY_MULTI_UPLOAD_LOGIC, ex)
            }
        }

        val dump = getFileDump(logPath)
        if (dump != null) {
            // Same order as the ANR path: delete the tombstone, record the dump success, then try
            // the attachment upload.
            plugin.onReportSpecial(CrashEvent(plugin, parsedMap, dump, BaseCallback({
                log.i(TAG, "crash upload success, update upload status and delete tombstone file")
                deleteTombstoneExt(logPath)
                AttachmentUploadManager.onDumpUploadSuccess(plugin, logPath)
                AttachmentUploadManager.tryTriggerAttachmentUpload(plugin)
            }, { _, _ -> })))
        } else {
            // With no dump nothing is sent and the tombstone stays in place.
            CrashTrackManager.instance.report(CrashTrackConstants.ERR_REPORT_CRASH_GET_FILE_DUMP_NULL)
        }
    }
}
