package com.landaren.platform.utilities

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.landaRen.support.utils.GsonUtils
import com.landaren.combo.utils.JSONHelper

/** The JSON helpers under the name the attribution handlers use. */
object JsonHelper {

    private val gson = Gson()

    /** The value as JSON text; a string is taken to be JSON text already and is kept as it is. */
    @JvmStatic
    fun toJSONString(obj: Any?): String = obj as? String ?: JSONHelper.toJSONString(obj)

    /** The JSON array as a list of [type]; malformed text throws, as its callers expect. */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <T> toList(json: String?, type: Class<T>): MutableList<T> =
        gson.fromJson<List<T>>(json, TypeToken.getParameterized(List::class.java, type).type)?.toMutableList()
            ?: mutableListOf()

    @JvmStatic
    fun toMaps(json: String?): Map<String, Any?>? = GsonUtils.toMaps(json)
}
