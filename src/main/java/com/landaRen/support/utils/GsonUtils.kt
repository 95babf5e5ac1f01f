package com.landaRen.support.utils

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object GsonUtils {

    private val gson = Gson()
    private val mapType = object : TypeToken<HashMap<String, Any?>>() {}

    /** The JSON object as a map; null for null, blank or malformed text. */
    @JvmStatic
    fun toMaps(json: String?): HashMap<String, Any?>? = parse(json, mapType)

    /** The JSON object as a map of the caller's value type; empty for null, blank or malformed text. */
    @JvmStatic
    @JvmName("toTypedMaps")
    @Suppress("UNCHECKED_CAST")
    fun <T> toMaps(json: String?): HashMap<String, T> = parse(json, mapType) as HashMap<String, T>? ?: HashMap()

    /** The JSON array as a list of [type]; empty for null, blank or malformed text. */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <T> toList(json: String?, type: Class<T>): List<T> =
        parse<List<T>>(json, TypeToken.getParameterized(List::class.java, type) as TypeToken<List<T>>) ?: emptyList()

    private fun <T> parse(json: String?, type: TypeToken<T>): T? {
        if (json.isNullOrBlank()) return null
        return try {
            gson.fromJson(json, type)
        } catch (e: RuntimeException) {
            LogUtils.w("not JSON of ${type.type}: $json", e)
            null
        }
    }
}
