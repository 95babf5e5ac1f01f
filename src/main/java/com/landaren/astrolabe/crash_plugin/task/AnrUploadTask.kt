/*
 * Uploads a parsed ANR tombstone as an AnrEvent through the plugin, after BaseUploadTask.run has
 * parsed the file into a map. The raw file bytes go along as the dump. The tombstone is deleted
 * and attachment work is started only from the first BaseCallback handler.
 */
package com.landaren.astrolabe.crash_plugin.task

import com.landaren.astrolabe.core.event.BaseCallback
import com.landaren.astrolabe.crash_plugin.CrashCallback
import com.landaren.astrolabe.crash_plugin.CrashPlugin
import com.landaren.astrolabe.crash_plugin.CrashType
import com.landaren.astrolabe.crash_plugin.attachment.AttachmentUploadManager
import com.landaren.astrolabe.crash_plugin.event.AnrEvent
import com.landaren.astrolabe.crash_plugin.track.CrashTrackConstants
import com.landaren.astrolabe.crash_plugin.track.CrashTrackManager
import com.landaren.astrolabe.log.log

internal class AnrUploadTask(
    plugin: CrashPlugin,
    path: String?,
    emergency: String?,
    type: Enum<CrashType>,
    crashCallback: CrashCallback?
) : BaseUploadTask(plugin, path, emergency, type, crashCallback) {
    companion object {
        const val TAG = "AnrUploadTask"
    }

    override fun upload(plugin: CrashPlugin, logPath: String, parsedMap: Map<String, String?>) {
        // An empty map has nothing to report, so only a tracking error is raised and the file is
        // left on disk.
        if (parsedMap.isEmpty()) {
            log.e(TAG, "upload file, parsedMap is null or empty")
            CrashTrackManager.instance.report(CrashTrackConstants.ERR_REPORT_PARAMS_MAP_IS_EMPTY)
            return
        }

        // getFileDump gives null when the file is missing, has zero bytes or cannot be read.
        val dump = getFileDump(logPath)
        if (dump != null) {
            plugin.onReportSpecial(
                AnrEvent(
                    plugin,
                    parsedMap,
                    dump,
                    BaseCallback(
                        {
                            log.i(
                                TAG,
                                "anr upload success, update upload status and delete tombstone file"
                            )
                            // Order matters here: the tombstone is removed first, then
                            // AttachmentUploadManager is told the dump for this path succeeded,
                            // and only then asked to try sending attachments.
                            deleteTombstoneExt(logPath)
                            AttachmentUploadManager.onDumpUploadSuccess(plugin, logPath)
                            AttachmentUploadManager.tryTriggerAttachmentUpload(plugin)
                        },
                        { _, _ -> }
                    )
                )
            )
        } else {
            // With no dump nothing is sent and the tombstone is not deleted here.
            CrashTrackManager.instance.report(CrashTrackConstants.ERR_REPORT_ANR_GET_FILE_DUMP_NULL)
        }
    }
}
