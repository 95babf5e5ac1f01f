/*
 * Holds one crash log's path, id, write time and dump-upload flag, with string keys naming each
 * field.
 */
package com.landaren.astrolabe.crash_plugin.model

data class CrashRecord(
    val logPath: String,
    val uuid: String,
    val writeTime: Long,
    val dumpUploaded: Boolean = false
) {
    companion object {
        const val KEY_LOG_PATH = "logPath"
        const val KEY_UUID = "uuid"
        const val KEY_WRITE_TIME = "writeTime"
        const val KEY_DUMP_UPLOADED = "dumpUploaded"
    }
}
