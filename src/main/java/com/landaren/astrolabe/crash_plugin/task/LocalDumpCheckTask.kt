/*
 * Cleans up and re-uploads crash dumps left on disk from earlier runs. A scheduled run first
 * merges pending native crash records. It then lists the tombstones, trims them by count and then
 * by size, prunes the crash_record preferences, and queues one upload task per remaining file on
 * singleExecutor: native crashes first, then Java crashes, then ANRs. Every deletion is passed to
 * AttachmentUploadManager so the related records and attachments go with it, and an attachment
 * upload is triggered last. Any throwable from the run is caught and reported instead of rethrown.
 */
package com.landaren.astrolabe.crash_plugin.task

import com.landaren.astrolabe.core.common.executor
import com.landaren.astrolabe.core.common.singleExecutor
import com.landaren.astrolabe.crash_plugin.CrashPlugin
import com.landaren.astrolabe.crash_plugin.CrashType
import com.landaren.astrolabe.crash_plugin.attachment.AttachmentFileLocalRecordTool
import com.landaren.astrolabe.crash_plugin.attachment.AttachmentUploadManager
import com.landaren.astrolabe.crash_plugin.track.CrashTrackConstants
import com.landaren.astrolabe.crash_plugin.track.CrashTrackManager
import com.landaren.astrolabe.log.log
import com.landaren.astrolabe.utils.BaseUtils
import java.io.File
import java.util.concurrent.TimeUnit
import xcrash.TombstoneManager

/**
 * Describe：启动的时时候检查本地留存的tombstone文件，检查条件：
 * 1、本地当前是否超过10个tombstone文件
 * 2、本地文件是否超过10M
 */
internal class LocalDumpCheckTask(private val plugin: CrashPlugin) : Runnable {

    companion object {
        private const val TAG = "LocalDumpCheckTask"

        // 只保留本地dump的10个文件
        private const val OLDER_LIMIT_SIZE = 10

        // 本地dump文件允许的最大文件大小为10M
        private const val FILE_MAXIMUM_SIZE = 10 * 1024 * 1024L

        fun startLocalDumpCheckTask(plugin: CrashPlugin, delayMillis: Long) {
            // The check runs on the shared executor once delayMillis have passed.
            executor.schedule(LocalDumpCheckTask(plugin), delayMillis, TimeUnit.MILLISECONDS)
        }
    }

    override fun run() {
        log.i(TAG, "DumpCheckTask start,  running on thread: [${Thread.currentThread().name}]")
        try {
            // Merging runs only when the plugin context is available; with a null context this
            // step is skipped and the rest of the run still goes ahead.
            plugin.getPluginContext()?.let {
                AttachmentFileLocalRecordTool.mergeNativePendingCrashRecords(
                    it,
                    plugin.resolveCrashLogDirForMerge(),
                )
            }
            // Dumps are trimmed and queued before the attachment upload trigger, so deletions made
            // while trimming have already passed through attachment cleanup.
            uploadLocalDump()
            AttachmentUploadManager.tryTriggerAttachmentUpload(plugin)
        } catch (e: Throwable) {
            e.printStackTrace()
            CrashTrackManager.instance.report(
                CrashTrackConstants.ERR_LOCAL_DUMP_CHECK_ROOT_TASK, e
            )
        }
    }

    private fun uploadLocalDump() {
        val tombstones = TombstoneManager.getAllTombstones()
        if (tombstones.isEmpty()) {
            log.i(TAG, "local tombstones file is empty, skip task")
            return
        }

        // 先删除多余的老文件，再删除超大文件
        val files = deleteOverLimitSizeFile(deleteOlderFileIfNeed(tombstones))

        // 反转files后再依次提交上传
        files.reverse()
        // Crash records are pruned after deletions and before any upload task is queued.
        updateCrashRecord()
        // 处理Native崩溃
        files.forEach {
            // Each pass walks the whole list, so a file matching none of the three checks is never
            // uploaded, and the queue holds all native, then all Java, then all ANR tasks, each
            // group in reversed list order.
            if (TombstoneManager.isNativeCrash(it)) {
                singleExecutor.submit(
                    CrashUploadTask(plugin, it.absolutePath, null, CrashType.NATIVE, true, null)
                )
            }
        }

        // 处理Java崩溃
        files.forEach {
            if (TombstoneManager.isJavaCrash(it)) {
                singleExecutor.submit(
                    CrashUploadTask(plugin, it.absolutePath, null, CrashType.JAVA, true, null)
                )
            }
        }

        // 处理ANR
        files.forEach {
            if (TombstoneManager.isAnr(it)) {
                singleExecutor.submit(
                    AnrUploadTask(plugin, it.absolutePath, null, CrashType.ANR, null)
                )
            }
        }
    }

    /**
     * SP中的崩溃记录超过10条时，只保留值最大的10条，删除其余记录
     */
    private fun updateCrashRecord() {
        val accConfig = plugin.getCrashACCConfig()
        if (accConfig?.enableUnityDoubleUploadLogic == true) {
            try {
                val sharedPreferences =
                    BaseUtils.getCustomSPImpl("crash_record")

                // Pruning starts only once the store holds more than 10 entries of any type.
                if (sharedPreferences != null && sharedPreferences.all.size > 10) {
                    val list = mutableListOf<Pair<String, Long>>()
                    sharedPreferences.all.forEach { (key, value) ->
                        // 轻量使用，去繁为简，仅做安全类型转换
                        runCatching {
                            list.add(
                                Pair(
                                    key,
                                    value.toString().toLong()
                                )
                            )
                        }
                    }
                    // Sorting by value descending puts the largest values first; for example, 14
                    // parsable entries leave indices 10 to 13, the four smallest, for removal.
                    if (list.size > 1) {
                        // 降序，需要删去值小的数据（老数据）
                        list.sortWith(Comparator { o1, o2 -> o2.second.compareTo(o1.second) })
                    }
                    list.subList(10, list.size).forEach {
                        log.i(TAG, "updateCrashRecord remove: $it")
                        sharedPreferences.edit().remove(it.first).apply()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * 删除最老的前N个文件，并且仅保留最新的10个文件
     */
    private fun deleteOlderFileIfNeed(tombstones: Array<File>): MutableList<File> {
        val mutableList: MutableList<File> = tombstones.toMutableList()
        log.d(TAG, "Tombstone file size = ${tombstones.size}")
        // At or below the limit the list is returned untouched; above it the overflow is reported
        // and then deleted.
        if (tombstones.size > OLDER_LIMIT_SIZE) {
            CrashTrackManager.instance.report(CrashTrackConstants.ERR_FILE_COUNT_OUT_OF_LIMIT)
        } else {
            return mutableList
        }

        var needDeleteCount = tombstones.size - OLDER_LIMIT_SIZE
        // Deletion takes entries from the front of the list, so which files go depends on the
        // order in which getAllTombstones returns them.
        val iterator = mutableList.listIterator()
        val deletedLogPaths = mutableListOf<String>()
        // The try wraps the whole loop, so one failure stops further deletion, but paths collected
        // before it are still cleaned up below.
        try {
            while (needDeleteCount > 0 && iterator.hasNext()) {
                val file = iterator.next()
                val absolutePath = file.absolutePath
                TombstoneManager.deleteTombstone(file)
                // The path is recorded once deleteTombstone returns without throwing, and
                // iterator.remove keeps the file out of the list that gets uploaded.
                deletedLogPaths.add(absolutePath)
                iterator.remove()
                needDeleteCount--
            }
        } catch (e: Exception) {
            log.e(TAG, "deleteOlderFileIfNeed failed", e)
        }
        cleanupRecordsAndAttachments(deletedLogPaths)
        return mutableList
    }

    /**
     * 删除所有超过10M的文件
     */
    private fun deleteOverLimitSizeFile(tombstones: List<File>): MutableList<File> {
        val mutableList: MutableList<File> = tombstones.toMutableList()
        val iterator = mutableList.listIterator()
        val deletedLogPaths = mutableListOf<String>()
        while (iterator.hasNext()) {
            val tombstone = iterator.next()
            // The try is per file, so a failure on one tombstone is logged and the scan moves on
            // to the next.
            try {
                val length = tombstone.length()
                // Uses the non-short-circuit and; both isFile and the size must hold, so
                // directories are never deleted here.
                if (tombstone.isFile and (length > FILE_MAXIMUM_SIZE)) {
                    log.w(
                        TAG, "find over size file，delete it : " +
                                "size: $length, path: ${tombstone.absolutePath}"
                    )
                    val absolutePath = tombstone.absolutePath
                    TombstoneManager.deleteTombstone(tombstone)
                    deletedLogPaths.add(absolutePath)
                    CrashTrackManager.instance.report(CrashTrackConstants.ERR_FILE_SIZE_OUT_OF_LIMIT)
                    iterator.remove()
                }
            } catch (e: Exception) {
                log.e(TAG, "deleteOverLimitSizeFile failed", e)
            }
        }
        cleanupRecordsAndAttachments(deletedLogPaths)
        return mutableList
    }

    private fun cleanupRecordsAndAttachments(deletedLogPaths: List<String>) {
        // An empty list returns early, so no cleanup call is made when nothing was deleted.
        if (deletedLogPaths.isEmpty()) return
        try {
            // Exceptions are logged and swallowed, so a cleanup failure does not stop the trimmed
            // list from reaching the caller.
            AttachmentUploadManager.onDumpFilesDeleted(plugin, deletedLogPaths)
        } catch (e: Exception) {
            log.e(TAG, "cleanupRecordsAndAttachments failed", e)
        }
    }


}
