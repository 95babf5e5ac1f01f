package com.landaren.sora.share.core

import android.app.Activity

/**
 * Makes one image a local file off the main thread and hands the result (see
 * ImageEntity.getFileUrl; null on failure) to [callback] on the main thread. A download is tried
 * [retries] more times after a failure; [overwrite] downloads again over a cached copy. [tag]
 * names the task in the log.
 */
class FetchFileTask(
    private val activity: Activity,
    private val targetPackages: ArrayList<String>,
    private val retries: Int,
    private val overwrite: Boolean,
    private val asPath: Boolean,
    private val tag: Any?,
    private val callback: (String?) -> Unit
) {
    fun execute(image: ImageEntity) {
        Utils.background.execute {
            val result = try {
                image.resolve(activity, asPath, targetPackages, overwrite, retries)
            } catch (e: Exception) {
                ShareLog.w("fetch file task ${tag ?: ""} failed", e)
                null
            }
            ShareLog.d("fetch file task ${tag ?: ""} -> $result")
            Utils.main.post { callback(result) }
        }
    }
}
