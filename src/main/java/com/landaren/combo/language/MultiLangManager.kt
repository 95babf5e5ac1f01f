package com.landaren.combo.language

import com.landaren.combo.info.SDKInfo
import com.torvinor.framework.utils.ComboLog
import com.torvinor.openapi.ComboApplication
import org.json.JSONObject

/**
 * The SDK's texts by key, from the language files in the assets (sdk/lang/<language>.json, or
 * another folder's): the language first, then its base language ("pt" for "pt-br"), then
 * English, then the key itself.
 */
object MultiLangManager {
    private const val FALLBACK_LANGUAGE = "en"
    private val files = HashMap<String, JSONObject>()

    @JvmStatic
    fun getString(key: String): String =
        getString(key, SDKInfo.getCallerInfo().language, "sdk/lang")

    /** The text of [key] from the language files in the assets folder [folder]. */
    fun getString(key: String, language: String, folder: String): String {
        val lang = language.lowercase().replace('_', '-')
        return sequenceOf(lang, lang.substringBefore('-'), FALLBACK_LANGUAGE)
            .map { file("$folder/$it.json").optString(key) }
            .firstOrNull { it.isNotEmpty() } ?: key
    }

    @Synchronized
    private fun file(path: String): JSONObject = files.getOrPut(path) {
        try {
            ComboApplication.getContext().assets.open(path)
                .bufferedReader().use { JSONObject(it.readText()) }
        } catch (e: Exception) {
            ComboLog.d("no texts in $path")
            JSONObject()
        }
    }
}
