/*
 * Finds, lists and deletes files in the configured attachment directory by matching their names
 * against uuid prefixes. Every public method reaches the directory through getAttachmentDir, which
 * reads AttachmentFileConfig.attachmentPath on each call, so the path must be set first, and a
 * later change takes effect at once. Single-uuid lookups take the first prefix match from
 * findFileByUuid. Batch deletion uses findFilesByUuids, which returns every match. getAllFilePaths
 * instead takes the uuid to be the text before the first dot. Failures are logged and returned as
 * null, false, zero or empty results, never thrown.
 */
package com.landaren.astrolabe.crash_plugin.attachment

import com.landaren.astrolabe.log.log
import java.io.File

/**
 * 附件文件操作工具类
 * 
 * 提供附件文件的管理功能，包括：
 * - 根据uuid删除文件
 * - 获取所有文件路径映射
 * 
 * 使用说明：
 * 1. 在使用前，应先通过 AttachmentFileConfig 设置 attachmentPath
 * 2. 文件名以 uuid 开头，第一个点之前的部分为 uuid
 */
object AttachmentFileOperatorTool {

    private const val TAG = "AttachmentFileOperatorTool"

    /**
     * 获取附件目录
     * 
     * @return 附件目录的File对象，如果路径无效则返回null
     */
    private fun getAttachmentDir(): File? {
        val path = AttachmentFileConfig.attachmentPath
        
        // A null or empty path gives null here, so every public method then returns its empty
        // result.
        if (path.isNullOrEmpty()) {
            log.w(TAG, "getAttachmentDir: attachmentPath is null or empty")
            return null
        }

        // Any exception raised by the existence or type checks is logged and returned as null.
        return try {
            val dir = File(path)
            if (!dir.exists()) {
                log.w(TAG, "getAttachmentDir: directory does not exist: $path")
                return null
            }
            if (!dir.isDirectory) {
                log.w(TAG, "getAttachmentDir: path is not a directory: $path")
                return null
            }
            dir
        } catch (e: Exception) {
            log.e(TAG, "getAttachmentDir: exception occurred, path: $path", e)
            null
        }
    }

    /**
     * 根据uuid查找文件
     * 会查找以 uuid 开头的文件
     * 
     * @param uuid 文件的uuid
     * @return 找到的第一个匹配文件，未找到或出错返回null
     */
    private fun findFileByUuid(uuid: String): File? {
        // Every name starts with the empty string, so without this guard an empty uuid would match
        // any file.
        if (uuid.isEmpty()) {
            log.w(TAG, "findFileByUuid: uuid is empty")
            return null
        }

        val dir = getAttachmentDir() ?: return null

        return try {
            // The match is a prefix, not an exact name, so uuid "ab" matches both "ab.zip" and
            // "abc.log". Directories are not filtered out.
            val files = dir.listFiles { _, name ->
                name.startsWith(uuid)
            }
            
            // listFiles returns null when the directory cannot be read. Its order is not
            // specified, so if several names match, the file returned is not predictable.
            files?.firstOrNull()
        } catch (e: Exception) {
            log.e(TAG, "findFileByUuid: exception occurred, uuid: $uuid", e)
            null
        }
    }

    /**
     * 根据uuid列表查找所有匹配的文件
     * 使用startsWith前缀匹配uuid
     * 
     * @param uuids uuid列表
     * @return 匹配的文件列表
     */
    private fun findFilesByUuids(uuids: List<String>): List<File> {
        if (uuids.isEmpty()) {
            return emptyList()
        }

        val dir = getAttachmentDir() ?: return emptyList()

        return try {
            // Duplicate uuids collapse here. Each name is tested once against the set, so a file
            // matching several uuids is still listed only once.
            val uuidSet = uuids.toSet()
            val files = dir.listFiles { _, name ->
                uuidSet.any { uuid -> name.startsWith(uuid) }
            }
            
            // A null listing becomes an empty list.
            files?.toList() ?: emptyList()
        } catch (e: Exception) {
            log.e(TAG, "findFilesByUuids: exception occurred, uuids count: ${uuids.size}", e)
            emptyList()
        }
    }

    /**
     * 根据uuid删除文件
     * 只删除找到的第一个以 uuid 开头的文件
     * 
     * @param uuid 文件的uuid
     * @return 是否删除成功
     */
    fun deleteFileByUuid(uuid: String): Boolean {
        if (uuid.isEmpty()) {
            log.w(TAG, "deleteFileByUuid: uuid is empty")
            return false
        }

        // Only one match is removed; other files with the same prefix stay in place.
        val file = findFileByUuid(uuid)
        
        if (file == null) {
            log.w(TAG, "deleteFileByUuid: file not found for uuid: $uuid")
            return false
        }

        return try {
            val success = file.delete()
            if (success) {
                log.d(TAG, "deleteFileByUuid success: ${file.absolutePath}")
            } else {
                log.w(TAG, "deleteFileByUuid failed: ${file.absolutePath}")
            }

            success
        } catch (e: Exception) {
            log.e(TAG, "deleteFileByUuid exception, uuid: $uuid", e)
            false
        }
    }

    /**
     * 批量删除文件
     * 
     * @param uuids uuid列表
     * @return 成功删除的文件数量
     */
    fun deleteFilesByUuids(uuids: List<String>): Int {
        if (uuids.isEmpty()) {
            return 0
        }

        var successCount = 0
        val filesToDelete = findFilesByUuids(uuids)

        // Each file is deleted on its own, so a false result or an exception for one file does not
        // stop the others.
        filesToDelete.forEach { file ->
            try {
                if (file.delete()) {
                    successCount++
                    log.d(TAG, "deleteFilesByUuids success: ${file.absolutePath}")
                } else {
                    log.w(TAG, "deleteFilesByUuids failed: ${file.absolutePath}")
                }
            } catch (e: Exception) {
                log.e(TAG, "deleteFilesByUuids exception, file: ${file.absolutePath}", e)
            }
        }

        log.d(TAG, "deleteFilesByUuids: deleted $successCount/${filesToDelete.size} files")

        // Counts files, not uuids: one uuid whose prefix matches two deleted files adds 2.
        return successCount
    }

    /**
     * 根据uuid获取文件路径
     * 
     * @param uuid 文件的uuid
     * @return 文件的完整路径，未找到返回null
     */
    fun getFilePathByUuid(uuid: String): String? {
        if (uuid.isEmpty()) {
            log.w(TAG, "getFilePathByUuid: uuid is empty")
            return null
        }

        // Same first-match rule as deletion, so the path may belong to any one of several files
        // with this prefix.
        return findFileByUuid(uuid)?.absolutePath
    }

    /**
     * 根据uuid列表批量获取文件路径
     * 
     * @param uuids uuid列表
     * @return Map<uuid, path>，包含所有找到的文件
     */
    fun getFilePathsByUuids(uuids: List<String>): Map<String, String> {
        if (uuids.isEmpty()) {
            return emptyMap()
        }

        val result = mutableMapOf<String, String>()
        
        // Each uuid does its own directory listing. Uuids with no match are left out, and
        // duplicate uuids write the same key.
        uuids.forEach { uuid ->
            val path = getFilePathByUuid(uuid)

            if (path != null) {
                result[uuid] = path
            }
        }

        return result
    }

    /**
     * 获取所有文件的uuid和路径映射表
     * 
     * @return Map<uuid, absolutePath>
     */
    fun getAllFilePaths(): Map<String, String> {
        val dir = getAttachmentDir() ?: return emptyMap()

        val result = mutableMapOf<String, String>()

        try {
            val files = dir.listFiles()

            files?.forEach { file ->
                try {
                    // Directories and other non-file entries are skipped without a warning.
                    if (file.isFile) {
                        val name = file.name
                        // 提取第一个点之前的部分作为 uuid
                        val firstDotIndex = name.indexOf('.')
                        // indexOf gives -1 for a name with no dot and 0 for a leading dot; both
                        // are rejected. For example, "a1b2.dmp.zip" yields uuid "a1b2", while
                        // ".hidden" is logged.
                        if (firstDotIndex > 0) {
                            val uuid = name.substring(0, firstDotIndex)
                            // If two files share the text before the dot, the one listed later
                            // overwrites the earlier entry.
                            result[uuid] = file.absolutePath
                        } else {
                            log.w(TAG, "getAllFilePaths: invalid file name format: $name")
                        }
                    }
                } catch (e: Exception) {
                    // 单个文件处理异常不影响其他文件
                    log.e(TAG, "getAllFilePaths: process file failed, path: ${file.absolutePath}", e)
                }
            }
        } catch (e: Exception) {
            // Whatever was collected before the failure is still returned.
            log.e(TAG, "getAllFilePaths: listFiles failed", e)
        }

        return result
    }

}
