/*
 * Stores each agreement state as Gson JSON under its key and reads it back; an absent or
 * unparsable entry reads as null.
 */
package com.torvinor.module.ua.data.source

import android.content.Context
import com.google.gson.Gson
import com.torvinor.framework.utils.ComboLog
import com.torvinor.module.ua.data.UserAgreementCacheEntity

/**
 * The agreement caches on the device: SharedPreferences "user_agreement", one JSON string per
 * key, "protocol_<uid>" for a user's login agreement and "protocol_external" for the launch
 * agreement.
 */
class UARepository(private val context: Context) {
    private val gson = Gson()

    /**
     * The preferences are looked up at each call rather than kept in a field.
     */
    private fun preferences() = context.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE)

    /**
     * For uid "1001" the key is "protocol_1001".
     */
    fun getInternalUserAgreementInfo(uid: String): UserAgreementCacheEntity? = read(KEY_PREFIX + uid)

    fun saveInternalUserAgreementInfo(uid: String, entity: UserAgreementCacheEntity) = write(KEY_PREFIX + uid, entity)

    fun getExternalUserAgreementInfo(): UserAgreementCacheEntity? = read(KEY_EXTERNAL)

    /**
     * A null entity writes nothing and leaves any stored entry in place.
     */
    fun saveExternalUserAgreementInfo(entity: UserAgreementCacheEntity?) {
        entity?.let { write(KEY_EXTERNAL, it) }
    }

    private fun read(key: String): UserAgreementCacheEntity? {
        val json = preferences().getString(key, null) ?: return null
        return try {
            gson.fromJson(json, UserAgreementCacheEntity::class.java)
        } catch (e: RuntimeException) {
            ComboLog.i("user agreement cache $key unreadable", e)
            null
        }
    }

    private fun write(key: String, entity: UserAgreementCacheEntity) {
        // apply writes to disk in the background, but a later read already sees the new value.
        preferences().edit().putString(key, gson.toJson(entity)).apply()
    }

    companion object {
        const val SP_FILE = "user_agreement"
        const val KEY_PREFIX = "protocol_"
        const val KEY_EXTERNAL = KEY_PREFIX + "external"
    }
}
