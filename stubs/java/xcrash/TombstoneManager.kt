/*
 * Stand-in for xCrash's tombstone files (see XCrash.kt): lists, classifies, deletes them and
 * appends extra data as sections that TombstoneParser reads back.
 */
package xcrash

import java.io.File

object TombstoneManager {
    private const val SUFFIX = ".xcrash"

    /** Appends each pair as a section "key:" followed by the value's lines and a blank line. */
    fun appendExtraData(logPath: String, data: Map<String, String?>) {
        val text = StringBuilder()
        with(XCrash) { data.forEach { (k, v) -> text.section(k, v ?: "") } }
        File(logPath).appendText(text.toString())
    }

    /** All tombstones of the log directory, oldest first. */
    fun getAllTombstones(): Array<File> {
        val dir = XCrash.getLogDir()?.let(::File) ?: return emptyArray()
        return (dir.listFiles { f -> f.isFile && f.name.startsWith("tombstone_") && f.name.endsWith(SUFFIX) }
            ?: emptyArray()).sortedBy { it.name }.toTypedArray()
    }

    fun isJavaCrash(file: File) = file.name.endsWith(".java$SUFFIX")

    fun isNativeCrash(file: File) = file.name.endsWith(".native$SUFFIX")

    fun isAnr(file: File) = file.name.endsWith(".anr$SUFFIX")

    fun deleteTombstone(path: String): Boolean = deleteTombstone(File(path))

    fun deleteTombstone(file: File): Boolean = !file.exists() || file.delete()

    /** Deletes every tombstone and tells the delete callback which ones went. */
    fun clearAllTombstones(): Boolean {
        val deleted = getAllTombstones().filter { it.delete() }.map { it.absolutePath }
        if (deleted.isNotEmpty()) XCrash.deleteCallback?.invoke(deleted)
        return true
    }
}
