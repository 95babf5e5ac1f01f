package com.landaren.sora.share.core

import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * An image to share: a network url or a local file. getFileUrl makes it a local file, downloading
 * a url into the activity's cache, and blocks while it does: call it off the main thread
 * (FetchFileTask, MultiImagesTask).
 */
class ImageEntity private constructor(val url: String?, val path: String?) {

    /**
     * The local file of this image, as a path when [asPath] is set, else as a file uri that each
     * of [targetPackages] may read. Null when the file is missing or the download fails.
     */
    fun getFileUrl(activity: Activity, asPath: Boolean, targetPackages: List<String>): String? =
        resolve(activity, asPath, targetPackages, false, 0)

    internal fun resolve(
        activity: Activity,
        asPath: Boolean,
        targetPackages: List<String>,
        overwrite: Boolean,
        retries: Int
    ): String? {
        val file = if (path != null) {
            File(path).takeIf { it.isFile }
        } else {
            download(activity, overwrite, retries)
        }
        if (file == null) {
            ShareLog.w("image ${path ?: url} is not available")
            return null
        }
        if (asPath) {
            return file.absolutePath
        }
        val uri = Uri.fromFile(file)
        targetPackages.forEach {
            try {
                activity.grantUriPermission(it, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } catch (e: Exception) {
                ShareLog.d("no read grant of $uri for $it: ${e.message}")
            }
        }
        return uri.toString()
    }

    private fun download(activity: Activity, overwrite: Boolean, retries: Int): File? {
        val source = url ?: return null
        val ext = Uri.parse(source).lastPathSegment?.substringAfterLast('.', "")
            ?.takeIf { it.length in 1..4 } ?: "png"
        val dest = File(File(activity.cacheDir, "share_images"), "${source.hashCode()}.$ext")
        if (dest.isFile && !overwrite) {
            return dest
        }
        dest.parentFile?.mkdirs()
        repeat(retries + 1) {
            try {
                val connection = URL(source).openConnection() as HttpURLConnection
                try {
                    if (connection.responseCode in 200..299) {
                        connection.inputStream.use { input -> dest.outputStream().use { input.copyTo(it) } }
                        return dest
                    }
                    ShareLog.w("image download $source answered ${connection.responseCode}")
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                ShareLog.w("image download $source failed", e)
            }
        }
        dest.delete()
        return null
    }

    companion object {
        @JvmStatic
        fun ofUrl(url: String): ImageEntity = ImageEntity(url, null)

        @JvmStatic
        fun ofFile(path: String): ImageEntity = ImageEntity(null, path)
    }
}
