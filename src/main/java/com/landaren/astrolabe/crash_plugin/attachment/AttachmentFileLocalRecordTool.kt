/*
 * Keeps crash records (log path, uuid, write time and a dump-uploaded flag) as one JSON array
 * string under a single SharedPreferences key. Every public call takes spLock, reads the whole
 * string, parses it into a mutable list, changes that list in memory and writes the full array
 * back, so each call is one read-modify-write cycle. mergeNativePendingCrashRecords folds
 * per-record JSON files from a crash directory into the same list and deduplicates them by log
 * path. Errors are logged and turned into empty, false, zero or null results instead of being
 * thrown. The helpers named Unlocked must only run while spLock is held.
 */
package com.landaren.astrolabe.crash_plugin.attachment

import android.content.Context
import android.content.SharedPreferences
import com.landaren.astrolabe.crash_plugin.model.CrashRecord
import com.landaren.astrolabe.log.log
import java.io.File
import java.util.concurrent.locks.ReentrantLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Dump附件文件的本地持久化工具
 * 
 * 负责将Dump附件文件信息持久化到本地，供Dump附件上传模块读取
 * 使用SharedPreferences存储，支持获取所有记录和单条查询
 */
object AttachmentFileLocalRecordTool {

    private const val TAG = "AttachmentFileLocalRecordTool"
    /**
     * The whole record list lives in this one preferences file under this one key, so renaming
     * either leaves earlier records unread.
     */
    private const val SP_NAME = "apm-player-local-log-upload-sp"
    private const val SP_KEY = "apm-player-local-log-upload-key"
    /**
     * A pending native file is merged only when its name has this prefix and also ends with this
     * suffix.
     */
    private const val NATIVE_PENDING_PREFIX = "apm_native_crash_rec_"
    private const val NATIVE_PENDING_SUFFIX = ".json"

    /**
     * 保护SharedPreferences中记录读写的锁
     */
    private val spLock = ReentrantLock()

    /**
     * 获取SharedPreferences实例
     */
    private fun getSharedPreferences(context: Context?): SharedPreferences? {
        // Returns null for a null context or when the lookup throws, and callers treat null as
        // having no storage.
        return try {
            context?.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
        } catch (e: Exception) {
            log.e(TAG, "getSharedPreferences failed", e)
            null
        }
    }

    /**
     * 从SharedPreferences获取JSON字符串（无锁版本，调用者需要持有锁）
     */
    private fun getJsonArrayStringUnlocked(context: Context?): String {
        return try {
            val sp = getSharedPreferences(context)
            if (sp == null) {
                log.w(TAG, "getJsonArrayStringUnlocked: SharedPreferences is null")
                return ""
            }

            // A missing key or stored null becomes "", which parseJsonArray reads as an empty
            // list.
            val result = sp.getString(SP_KEY, "") ?: ""
            // The full stored JSON is written to the debug log on every read.
            log.d(TAG, "getJsonArrayStringUnlocked: result length=${result.length}, result=$result")
            result
        } catch (e: Exception) {
            log.e(TAG, "getJsonArrayStringUnlocked failed", e)
            ""
        }
    }

    /**
     * 将JSON字符串保存到SharedPreferences（无锁版本，调用者需要持有锁）
     */
    private fun saveJsonArrayStringUnlocked(context: Context?, jsonArrayString: String) {
        try {
            val sp = getSharedPreferences(context)
            if (sp == null) {
                log.w(TAG, "saveJsonArrayStringUnlocked: SharedPreferences is null")
                return
            }

            val editor = sp.edit()
            editor.putString(SP_KEY, jsonArrayString)
            // commit() writes synchronously while the lock is held, so the next locked reader sees
            // the new list. A false result is only logged; callers are not told, so their success
            // results mean "found and attempted".
            if (editor.commit()) {
                log.d(TAG, "saveJsonArrayStringUnlocked success: jsonArrayString length=${jsonArrayString.length}")
            } else {
                log.e(TAG, "saveJsonArrayStringUnlocked failed: commit returned false")
            }
        } catch (e: Exception) {
            log.e(TAG, "saveJsonArrayStringUnlocked failed, jsonArrayString length: ${jsonArrayString.length}", e)
        }
    }

    /**
     * 解析JSONArray字符串为CrashRecord列表
     */
    private fun parseJsonArray(jsonArrayString: String): MutableList<CrashRecord> {
        val records = mutableListOf<CrashRecord>()

        // An empty string is treated as no records rather than as malformed JSON.
        if (jsonArrayString.isEmpty()) {
            log.d(TAG, "parseJsonArray: jsonArrayString is empty, returning empty list")
            return records
        }

        // If the outer array cannot be parsed, the list is still empty at that point and an empty
        // list is returned.
        return try {
            val jsonArray = JSONArray(jsonArrayString)
            log.d(TAG, "parseJsonArray: jsonArray length=${jsonArray.length()}")
            
            for (i in 0 until jsonArray.length()) {
                // A bad element is skipped, not fatal. For example, 3 stored objects with one
                // lacking a uuid give 2 records, and the next save by any mutating call rewrites
                // storage without the bad one.
                try {
                    val jsonObject = jsonArray.getJSONObject(i)
                    val record = CrashRecord(
                        logPath = jsonObject.getString(CrashRecord.KEY_LOG_PATH),
                        uuid = jsonObject.getString(CrashRecord.KEY_UUID),
                        writeTime = jsonObject.getLong(CrashRecord.KEY_WRITE_TIME),
                        dumpUploaded = jsonObject.optBoolean(CrashRecord.KEY_DUMP_UPLOADED, false)
                    )
                    records.add(record)
                    log.d(TAG, "parseJsonArray: parsed record at index $i, uuid=${record.uuid}, logPath=${record.logPath}")
                } catch (e: Exception) {
                    log.e(TAG, "parseJsonArray: parse record at index $i failed", e)
                }
            }
            
            log.d(TAG, "parseJsonArray: successfully parsed ${records.size} records")
            records
        } catch (e: Exception) {
            log.e(TAG, "parseJsonArray: parse JSONArray failed, jsonArrayString length: ${jsonArrayString.length}, jsonArrayString=$jsonArrayString", e)
            records
        }
    }

    /**
     * 将记录列表转换为JSONArray字符串
     */
    private fun toJsonArrayString(records: List<CrashRecord>): String {
        // Uses the same keys that parseJsonArray reads, so a round trip keeps all four fields.
        return try {
            val jsonArray = JSONArray()
            for (record in records) {
                try {
                    val jsonObject = JSONObject().apply {
                        put(CrashRecord.KEY_LOG_PATH, record.logPath)
                        put(CrashRecord.KEY_UUID, record.uuid)
                        put(CrashRecord.KEY_WRITE_TIME, record.writeTime)
                        put(CrashRecord.KEY_DUMP_UPLOADED, record.dumpUploaded)
                    }
                    jsonArray.put(jsonObject)
                } catch (e: Exception) {
                    log.e(TAG, "toJsonArrayString: convert record failed, uuid: ${record.uuid}", e)
                }
            }
            jsonArray.toString()
        } catch (e: Exception) {
            log.e(TAG, "toJsonArrayString: convert to JSONArray failed, records count: ${records.size}", e)
            ""
        }
    }

    /**
     * 追加记录
     * 
     * @param context 上下文
     * @param record 新记录
     */
    fun appendRecord(context: Context?, record: CrashRecord) {
        // With no context nothing is read or written.
        if (context == null) {
            log.e(TAG, "appendRecord failed: context is null, uuid: ${record.uuid}")
            return
        }

        // The lock is taken before the read so the read, the append and the write form one atomic
        // step relative to other calls here.
        spLock.lock()
        try {
            val jsonString = getJsonArrayStringUnlocked(context)
            log.d(TAG, "appendRecord: before parse, jsonString length=${jsonString.length}, jsonString=$jsonString")
            val records = parseJsonArray(jsonString)
            log.d(TAG, "appendRecord: after parse, existing records count=${records.size}")

            // 追加新记录
            records.add(record)

            // The new record is added without a duplicate check, so appending the same uuid or
            // path twice stores two entries.
            val newJsonString = toJsonArrayString(records)
            log.d(TAG, "appendRecord: after add, total records count=${records.size}, newJsonString length=${newJsonString.length}")
            saveJsonArrayStringUnlocked(context, newJsonString)

            log.d(TAG, "appendRecord success: uuid=${record.uuid}, logPath=${record.logPath}, total records=${records.size}")
        } catch (e: Exception) {
            log.e(TAG, "appendRecord failed, uuid: ${record.uuid}, logPath: ${record.logPath}", e)
        } finally {
            spLock.unlock()
        }
    }

    /**
     * 根据UUID删除记录
     * 
     * @param context 上下文
     * @param uuid 临时唯一标识
     * @return 是否删除成功
     */
    fun deleteRecordByUuid(context: Context?, uuid: String): Boolean {
        if (context == null) {
            log.e(TAG, "deleteRecordByUuid failed: context is null, uuid: $uuid")
            return false
        }

        // An empty uuid is rejected before any storage access.
        if (uuid.isEmpty()) {
            log.e(TAG, "deleteRecordByUuid failed: uuid is empty")
            return false
        }

        spLock.lock()
        try {
            val jsonString = getJsonArrayStringUnlocked(context)
            val records = parseJsonArray(jsonString)

            val initialSize = records.size
            // Every record with this uuid is removed, not just the first. The result is true if at
            // least one was removed.
            records.removeAll { it.uuid == uuid }

            val deleted = records.size < initialSize
            if (deleted) {
                // Storage is rewritten only when something was removed, which avoids a commit for
                // a missing uuid.
                saveJsonArrayStringUnlocked(context, toJsonArrayString(records))
                log.d(TAG, "deleteRecordByUuid success: uuid=$uuid")
            } else {
                log.w(TAG, "deleteRecordByUuid: record not found, uuid: $uuid")
            }

            return deleted
        } catch (e: Exception) {
            log.e(TAG, "deleteRecordByUuid failed, uuid: $uuid", e)
            return false
        } finally {
            spLock.unlock()
        }
    }

    /**
     * 根据文件路径删除记录
     * 
     * @param context 上下文
     * @param logPath 完整日志文件路径
     * @return 是否删除成功
     */
    fun deleteRecordByLogPath(context: Context?, logPath: String): Boolean {
        if (context == null) {
            log.e(TAG, "deleteRecordByLogPath failed: context is null, logPath: $logPath")
            return false
        }

        if (logPath.isEmpty()) {
            log.e(TAG, "deleteRecordByLogPath failed: logPath is empty")
            return false
        }

        spLock.lock()
        try {
            val jsonString = getJsonArrayStringUnlocked(context)
            val records = parseJsonArray(jsonString)

            val initialSize = records.size
            // Removes every record whose path equals logPath exactly; no path normalization is
            // done.
            records.removeAll { it.logPath == logPath }

            val deleted = records.size < initialSize
            if (deleted) {
                saveJsonArrayStringUnlocked(context, toJsonArrayString(records))
                log.d(TAG, "deleteRecordByLogPath success: logPath=$logPath")
            } else {
                log.w(TAG, "deleteRecordByLogPath: record not found, logPath: $logPath")
            }

            return deleted
        } catch (e: Exception) {
            log.e(TAG, "deleteRecordByLogPath failed, logPath: $logPath", e)
            return false
        } finally {
            spLock.unlock()
        }
    }

    /**
     * 批量删除记录（根据文件路径列表）
     * 
     * @param context 上下文
     * @param logPaths 日志文件路径列表
     * @return 删除成功的记录数
     */
    fun deleteRecordsByLogPaths(context: Context?, logPaths: List<String>): Int {
        if (context == null) {
            log.e(TAG, "deleteRecordsByLogPaths failed: context is null")
            return 0
        }

        if (logPaths.isEmpty()) {
            return 0
        }

        spLock.lock()
        try {
            val jsonString = getJsonArrayStringUnlocked(context)
            val records = parseJsonArray(jsonString)

            val initialSize = records.size
            // The set gives constant-time membership per record, and repeated paths in the input
            // count once.
            val logPathSet = logPaths.toSet()
            records.removeAll { it.logPath in logPathSet }

            // Counts removed records, not matched paths. For example, with 5 stored records and 2
            // paths that match 3 of them, the result is 3.
            val deletedCount = initialSize - records.size

            if (deletedCount > 0) {
                saveJsonArrayStringUnlocked(context, toJsonArrayString(records))
                log.d(TAG, "deleteRecordsByLogPaths success: $deletedCount records")
            }

            return deletedCount
        } catch (e: Exception) {
            log.e(TAG, "deleteRecordsByLogPaths failed, logPaths count: ${logPaths.size}", e)
            return 0
        } finally {
            spLock.unlock()
        }
    }

    /**
     * 获取所有记录
     * 
     * @param context 上下文
     * @return 记录列表
     */
    fun getAllRecords(context: Context?): List<CrashRecord> {
        // There is no catch here because the read and parse helpers already swallow their own
        // exceptions. The returned list is a fresh copy, so changing it does not touch storage.
        if (context == null) {
            return emptyList()
        }

        spLock.lock()
        try {
            val jsonString = getJsonArrayStringUnlocked(context)
            return parseJsonArray(jsonString)
        } finally {
            spLock.unlock()
        }
    }

    /**
     * 根据文件路径获取单个记录
     * 
     * @param context 上下文
     * @param logPath 日志文件路径
     * @return 记录，如果不存在则返回null
     */
    fun getRecordByLogPath(context: Context?, logPath: String): CrashRecord? {
        if (context == null) {
            return null
        }

        spLock.lock()
        try {
            val jsonString = getJsonArrayStringUnlocked(context)
            val records = parseJsonArray(jsonString)
            // If several records share the path, the first in stored order is returned.
            return records.firstOrNull { it.logPath == logPath }
        } finally {
            spLock.unlock()
        }
    }

    /**
     * 更新dump上传状态
     * 
     * @param context 上下文
     * @param logPath 完整日志文件路径
     * @param uploaded 是否已经完成dump上传
     * @return 是否更新成功
     */
    fun updateDumpUploadedStatus(context: Context?, logPath: String, uploaded: Boolean): Boolean {
        if (context == null) {
            log.e(TAG, "updateDumpUploadedStatus failed: context is null, logPath: $logPath")
            return false
        }

        if (logPath.isEmpty()) {
            log.e(TAG, "updateDumpUploadedStatus failed: logPath is empty")
            return false
        }

        spLock.lock()
        try {
            val jsonString = getJsonArrayStringUnlocked(context)
            // The full stored JSON is logged at error level on every call.
            log.e(TAG, "updateDumpUploadedStatus getJsonArrayString: $jsonString")
            val records = parseJsonArray(jsonString)

            // Only the first record with this path is updated; any later duplicates keep their old
            // flag.
            val recordIndex = records.indexOfFirst { it.logPath == logPath }
            if (recordIndex >= 0) {
                val record = records[recordIndex]
                // copy() replaces the entry in place, so the record keeps its position and other
                // fields.
                records[recordIndex] = record.copy(dumpUploaded = uploaded)

                // The whole list is rewritten even when the flag already had this value.
                saveJsonArrayStringUnlocked(context, toJsonArrayString(records))
                log.d(TAG, "updateDumpUploadedStatus success: logPath=$logPath, uuid=${record.uuid}, uploaded=$uploaded")
                return true
            } else {
                log.w(TAG, "updateDumpUploadedStatus: record not found for logPath: $logPath")
                return false
            }
        } catch (e: Exception) {
            log.e(TAG, "updateDumpUploadedStatus failed, logPath: $logPath, uploaded: $uploaded", e)
            return false
        } finally {
            spLock.unlock()
        }
    }

    /**
     * 获取所有已经上传dump的记录
     * 
     * @param context 上下文
     * @return 已经上传dump的记录列表，按时间降序排列（从最新到最早）
     */
    fun getAllUploadedRecords(context: Context?): List<CrashRecord> {
        if (context == null) {
            return emptyList()
        }

        spLock.lock()
        try {
            val jsonString = getJsonArrayStringUnlocked(context)
            log.e(TAG, "getAllUploadedRecords res: $jsonString")
            val allRecords = parseJsonArray(jsonString)
            // Keeps only uploaded records, newest first. For example, uploaded write times 10, 30
            // and 20 come back as 30, 20, 10.
            return allRecords.filter { it.dumpUploaded }.sortedByDescending { it.writeTime }
        } finally {
            spLock.unlock()
        }
    }

    /**
     * 将目录中待合并的 native crash 记录文件合并进 SP，并删除已处理的文件。
     */
    fun mergeNativePendingCrashRecords(context: Context?, crashDirPath: String?) {
        if (context == null) {
            log.w(TAG, "mergeNativePendingCrashRecords: context is null")
            return
        }
        // A null or empty path, a missing directory or an unreadable listing all return before the
        // lock is taken.
        if (crashDirPath.isNullOrEmpty()) return
        val dir = File(crashDirPath)
        if (!dir.isDirectory) return
        // Files are listed outside the lock; only the merge into preferences is locked.
        val pending = dir.listFiles { file ->
            file.isFile && file.name.startsWith(NATIVE_PENDING_PREFIX) && file.name.endsWith(NATIVE_PENDING_SUFFIX)
        } ?: return
        if (pending.isEmpty()) return
        spLock.lock()
        try {
            val records = parseJsonArray(getJsonArrayStringUnlocked(context))
            // The set starts with the stored paths so that later files can also be checked against
            // paths merged earlier in this loop.
            val existingPaths = records.map { it.logPath }.toMutableSet()
            var dirty = false
            for (file in pending) {
                try {
                    // Each pending file holds one JSON object with the same keys as a stored
                    // element.
                    val json = JSONObject(file.readText())
                    val record = CrashRecord(
                        logPath = json.getString(CrashRecord.KEY_LOG_PATH),
                        uuid = json.getString(CrashRecord.KEY_UUID),
                        writeTime = json.getLong(CrashRecord.KEY_WRITE_TIME),
                        dumpUploaded = json.optBoolean(CrashRecord.KEY_DUMP_UPLOADED, false)
                    )
                    // A path already known is not added again, but the file is still deleted
                    // below, so a duplicate file is consumed without a new record.
                    if (!existingPaths.contains(record.logPath)) {
                        records.add(record)
                        existingPaths.add(record.logPath)
                        dirty = true
                    }
                    // Deletion is reached only after a successful parse. A file that throws while
                    // being read or parsed stays in the directory and is retried on the next call.
                    if (!file.delete()) {
                        log.w(TAG, "mergeNativePendingCrashRecords: delete failed: ${file.absolutePath}")
                    }
                } catch (e: Exception) {
                    log.e(TAG, "mergeNativePendingCrashRecords: skip ${file.name}", e)
                }
            }
            // Storage is written once, after all files, and only if at least one new record was
            // added.
            if (dirty) {
                saveJsonArrayStringUnlocked(context, toJsonArrayString(records))
            }
        } finally {
            spLock.unlock()
        }
    }

    /**
     * 限制记录数量，删除最老的记录
     * 
     * @param context 上下文
     * @param maxCount 最大记录数
     * @return 被删除的记录的uuid列表
     */
    fun limitRecordsCount(context: Context?, maxCount: Int): List<String> {
        if (context == null) {
            log.e(TAG, "limitRecordsCount failed: context is null")
            return emptyList()
        }

        // A non-positive limit is a no-op rather than a request to delete everything.
        if (maxCount <= 0) {
            return emptyList()
        }

        spLock.lock()
        try {
            val jsonString = getJsonArrayStringUnlocked(context)
            val records = parseJsonArray(jsonString)

            // Nothing is trimmed when the list is already within the limit.
            if (records.size <= maxCount) {
                return emptyList()
            }

            // 按时间升序排列，删除最老的记录
            val sortedRecords = records.sortedBy { it.writeTime }
            // sortedBy is stable, so records with equal writeTime keep their stored order. For
            // example, 7 records with maxCount 5 return the uuids of the 2 oldest.
            val deletedUuids = sortedRecords
                .take(records.size - maxCount)
                .map { it.uuid }

            // 保留最新的记录
            val remainingRecords = sortedRecords.takeLast(maxCount)

            // The kept records are written in ascending writeTime order, so stored order changes
            // after trimming. The returned uuids let the caller clean up the matching files.
            saveJsonArrayStringUnlocked(context, toJsonArrayString(remainingRecords))

            log.d(TAG, "limitRecordsCount: deleted ${deletedUuids.size} records, remaining ${remainingRecords.size}")

            return deletedUuids
        } catch (e: Exception) {
            log.e(TAG, "limitRecordsCount failed, maxCount: $maxCount", e)
            return emptyList()
        } finally {
            spLock.unlock()
        }
    }

}
