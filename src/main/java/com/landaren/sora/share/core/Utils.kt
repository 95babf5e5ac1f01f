/*
 * Supplies the share core's threading and one manifest lookup: MultiImagesTask runs its mapping on
 * the background pool and posts the result through the main handler.
 */
package com.landaren.sora.share.core

import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object Utils {

    internal val background: ExecutorService = Executors.newCachedThreadPool()

    internal val main = Handler(Looper.getMainLooper())

    /** The application's manifest meta-data value under [key], or null. */
    @JvmStatic
    fun getMetaDataString(context: Context, key: String): String? = try {
        // Any throw, such as an unknown package, is logged and gives null, as do an absent key and
        // a manifest with no meta-data.
        context.packageManager
            .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.get(key)?.toString()
    } catch (e: Exception) {
        ShareLog.w("meta-data $key could not be read", e)
        null
    }
}
