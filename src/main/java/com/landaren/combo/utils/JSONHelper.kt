package com.landaren.combo.utils

import com.google.gson.Gson
import org.json.JSONObject

object JSONHelper {

    private val gson = Gson()

    @JvmStatic
    fun toJSONString(obj: Any?): String = gson.toJson(obj)

    /** The object as an org.json object; null for null or a value that is not a JSON object. */
    @JvmStatic
    fun obj2JSONObject(obj: Any?): JSONObject? =
        obj?.let { runCatching { JSONObject(toJSONString(it)) }.getOrNull() }
}
