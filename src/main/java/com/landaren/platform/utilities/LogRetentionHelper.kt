package com.landaren.platform.utilities

import android.net.Uri

/**
 * Marks the pages that the SDK opens for a minor, so that the page side keeps the minor's logs
 * only as the law allows: the url gets lrsag=1 while the player is known to be a minor.
 */
object LogRetentionHelper {

    /** Set by the account side once it knows the player's age group. */
    @JvmStatic
    @Volatile
    var isMinor: Boolean = false

    @JvmStatic
    fun addLrsagQueryIfMinor(url: String): String {
        if (!isMinor || url.isEmpty()) {
            return url
        }
        return Uri.parse(url).buildUpon().appendQueryParameter("lrsag", "1").build().toString()
    }
}
