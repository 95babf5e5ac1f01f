package com.landaRen.support.utils

import android.util.Base64
import com.torvinor.framework.utils.ComboLog
import java.io.File

object Utility {

    /**
     * Writes the data of a base64 data url (or of bare base64) to [dest], making its folder.
     * False when the data does not decode or cannot be written.
     */
    @JvmStatic
    fun convertBase64ToFile(base64: String, dest: String): Boolean = try {
        val bytes = Base64.decode(base64.substringAfter("base64,"), Base64.DEFAULT)
        if (bytes.isEmpty()) {
            false
        } else {
            File(dest).apply { parentFile?.mkdirs() }.writeBytes(bytes)
            true
        }
    } catch (e: Exception) {
        ComboLog.w("base64 to file $dest failed", e)
        false
    }

    /** True for an http or https url. */
    @JvmStatic
    fun isNetworkResource(path: String): Boolean =
        path.startsWith("http://", ignoreCase = true) || path.startsWith("https://", ignoreCase = true)
}
