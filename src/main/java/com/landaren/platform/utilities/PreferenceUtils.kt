/*
 * Reads and writes strings in a private preferences file that each call names.
 */
package com.landaren.platform.utilities

import android.content.Context

/** Plain string values in a named SharedPreferences file. */
object PreferenceUtils {

    /**
     * Null when the key is absent.
     */
    @JvmStatic
    fun getString(context: Context, spName: String, key: String): String? =
        context.getSharedPreferences(spName, Context.MODE_PRIVATE).getString(key, null)

    @JvmStatic
    fun saveString(context: Context, spName: String, key: String, value: String) {
        // apply writes to disk in the background, but the new value reads back at once.
        context.getSharedPreferences(spName, Context.MODE_PRIVATE).edit().putString(key, value).apply()
    }
}
