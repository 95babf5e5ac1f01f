/*
 * Parses a crash tombstone file in a Runnable and hands the result to a subclass's upload step,
 * then to the optional crash callback. The private parser checks the path, existence and size of
 * the file, tags the map with a ReportId and reports SDK errors or a missing BuildId without
 * stopping. Subclasses reuse getFileDump to read the raw bytes and deleteTombstoneExt to remove
 * the file. The companion turns tombstone timestamps into GMT strings or durations in
 * milliseconds.
 */
package com.landaren.astrolabe.crash_plugin.task

import com.landaren.astrolabe.crash_plugin.CrashCallback
import com.landaren.astrolabe.crash_plugin.CrashPlugin
import com.landaren.astrolabe.crash_plugin.CrashType
import com.landaren.astrolabe.crash_plugin.attachment.AttachmentUploadManager
import com.landaren.astrolabe.crash_plugin.track.CrashTrackConstants
import com.landaren.astrolabe.crash_plugin.track.CrashTrackManager
import com.landaren.astrolabe.log.log
import com.landaren.astrolabe.utils.Device
import com.landaren.astrolabe.utils.md5
import xcrash.TombstoneManager
import xcrash.TombstoneParser
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.TimeZone

abstract class BaseUploadTask(
    private val plugin: CrashPlugin,
    private val path: String?,
    private val emergency: String?,
    private val type: Enum<CrashType>,
    private val crashCallback: CrashCallback?
) : Runnable {
    companion object {
        /**
         * Result of parseTime when the input is missing or cannot be parsed.
         */
        const val DEFAULT_PARAM_VALUE = ""
        const val DEFAULT_PARAM_NUMBER = 0L
        private const val TAG = "BaseUploadTask"

        /**
         * Input pattern for tombstone timestamps: date and time with milliseconds and a numeric
         * zone offset, shared by both helpers.
         */
        private val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH)

        /**
         * Re-renders a timestamp in GMT with a literal Z suffix; null, empty or unparsable input
         * yields the empty default, and a parse failure is also reported to tracking.
         */
        fun parseTime(time: String?): String {
            if (!time.isNullOrEmpty()) {
                try {
                    val date: Date? = simpleDateFormat.parse(time)
                    if (date != null) {
                        // Quoted literals fix the output shape and GMT shifts the clock, so a time
                        // of 10:00 at +0800 comes out as 02:00 followed by Z.
                        val formatter =
                            SimpleDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'", Locale.ENGLISH)
                        formatter.timeZone = TimeZone.getTimeZone("GMT")
                        return formatter.format(date)
                    }
                } catch (e: ParseException) {
                    e.printStackTrace()
                    CrashTrackManager.instance.report(CrashTrackConstants.ERR_REPORT_PARSE_ERROR, e)
                }
            }
            return DEFAULT_PARAM_VALUE
        }

        /**
         * Returns crash minus start in milliseconds, so a start at 1000 ms and a crash at 4500 ms
         * gives 3500; a null argument, a null parse, a crash before start or a parse failure all
         * give 0.
         */
        fun calUseDuration(start: String?, crash: String?): Long {
            if (start == null || crash == null) return 0
            return try {
                val end: Long? = simpleDateFormat.parse(crash)?.time
                val startTime: Long? = simpleDateFormat.parse(start)?.time
                if (end != null && startTime != null && end >= startTime) {
                    end - startTime
                } else {
                    0
                }
            } catch (e: ParseException) {
                e.printStackTrace()
                CrashTrackManager.instance.report(CrashTrackConstants.ERR_REPORT_PARSE_ERROR, e)
                0
            }
        }
    }

    /**
     * Called from run only with a non-null map and the path that produced it; implementations
     * decide whether to send, skip or delete.
     */
    abstract fun upload(plugin: CrashPlugin, logPath: String, parsedMap: Map<String, String?>)

    override fun run() {
        log.i(
            TAG,
            "BaseUploadTask start，running in thread: [${Thread.currentThread().name}], path: $path, emergency: $emergency"
        )
        // A null map means the parser already logged and reported the cause, so neither upload nor
        // the callback runs.
        val parsedMap: Map<String, String?>? = tombstoneParserExt(path, emergency)
        parsedMap?.let {
            // path is non-null here because the parser returns null for a null or empty path.
            upload(plugin, path!!, it)
            // Runs right after upload returns, whether upload sent, skipped or deleted the file,
            // and gets a read-only view of the map.
            crashCallback?.onAsyncCrash(type, Collections.unmodifiableMap(it))
        }
    }

    /**
     * 解析崩溃文件
     */
    private fun tombstoneParserExt(logPath: String?, emergency: String?): Map<String, String?>? {
        if (logPath.isNullOrEmpty()) {
            log.e(TAG, "logPath is empty: $logPath")
            CrashTrackManager.instance.report(CrashTrackConstants.ERR_PARSE_PATH_IS_EMPTY)
            return null
        }

        val file = File(logPath)
        if (!file.exists()) {
            log.e(TAG, "file dose not exists: $logPath")
            CrashTrackManager.instance.report(CrashTrackConstants.ERR_PARSE_FILE_NOT_EXIST)
            return null
        }
        // A zero-length tombstone cannot be parsed, so it and its attachment file are removed
        // rather than left on disk.
        if (file.length() == 0L) {
            log.e(TAG, "file is empty: $logPath")
            CrashTrackManager.instance.report(CrashTrackConstants.ERR_PARSE_FILE_IS_EMPTY)
            deleteTombstoneExt(logPath)
            // 崩溃文件为空时，将对应附件文件一并清理
            AttachmentUploadManager.deleteAttachmentFile(plugin, logPath)
            return null
        }

        return try {
            // The returned map must be mutable, since the ReportId entry is written into it below.
            val tombstoneMap = TombstoneParser.parse(logPath, emergency)

            // ReportId depends only on device id and path, so parsing the same file twice on one
            // device gives the same id.
            md5(Device.getDeviceId() + logPath).let {
                tombstoneMap["ReportId"] = it
            }

            // An SDK error entry or a blank BuildId is only reported; the map is still returned
            // and goes on to upload.
            val xcrashHandleError = tombstoneMap["xcrash error"]
            if (xcrashHandleError != null) {
                log.e(TAG, "crash sdk internal error: $xcrashHandleError")
                CrashTrackManager.instance.report(
                    CrashTrackConstants.ERR_SDK_INTERNAL_ERROR,
                    errorMsg = xcrashHandleError
                )
            }

            val buildId = tombstoneMap["BuildId"]
            if (buildId.isNullOrBlank()) {
                CrashTrackManager.instance.report(CrashTrackConstants.ERR_REPORT_BUILD_ID_INVALID)
            }

            return tombstoneMap
        } catch (ex: Throwable) {
            log.e(TAG, "tombstone parser throwable occurs: $logPath")
            CrashTrackManager.instance.report(CrashTrackConstants.ERR_PARSE_TOMBSTONE_ERROR, ex)
            null
        }
    }

    /**
     * 删除崩溃文件
     */
    protected fun deleteTombstoneExt(logPath: String?) {
        if (!logPath.isNullOrEmpty()) {
            TombstoneManager.deleteTombstone(logPath)
        } else {
            CrashTrackManager.instance.report(CrashTrackConstants.ERR_DELETE_FILE_PATH_IS_EMPTY)
        }
    }

    /**
     * 获取日志崩溃文件，即dump文件
     */
    fun getFileDump(logPath: String): ByteArray? {
        // Any exception from the read is reported and turned into null, so callers see null alike
        // for missing, empty or unreadable files.
        var dump: ByteArray?
        try {
            dump = readFileToByteArray(File(logPath))
        } catch (e: Exception) {
            log.e(TAG, "file to byte array failed")
            CrashTrackManager.instance.report(CrashTrackConstants.ERR_REPORT_FILE_TO_BYTE_FAILED, e)
            dump = null
        }
        return dump
    }

    @Throws(IOException::class)
    private fun readFileToByteArray(file: File): ByteArray? {
        if (!file.exists()) return null
        val inputStream = FileInputStream(file)
        // A zero-size file yields null rather than an empty array, which callers treat as no dump.
        if (inputStream.channel.size() == 0L) {
            inputStream.close()
            return null
        }
        // The buffer size comes from available() and a single read call fills it.
        val bytes = ByteArray(inputStream.available())
        inputStream.read(bytes)
        inputStream.close()
        return bytes
    }
}
