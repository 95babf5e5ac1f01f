package com.landaren.combo.language

import com.landaren.combo.info.SDKInfo
import com.torvinor.framework.utils.ComboLog
import com.torvinor.openapi.ComboApplication
import org.json.JSONObject

/**
 * The SDK's texts by key, from the language files in the assets (sdk/lang/<language>.json): the
 * game's language first, then its base language ("pt" for "pt-br"), then English, then the key
 * itself.
 */
object MultiLangManager {
    private const val FALLBACK_LANGUAGE = "en"
    private val files = HashMap<String, JSONObject>()

    @JvmStatic
    fun getString(key: String): String {
        val language = SDKInfo.getCallerInfo().language.lowercase().replace('_', '-')
        return sequenceOf(language, language.substringBefore('-'), FALLBACK_LANGUAGE)
            .map { file(it).optString(key) }
            .firstOrNull { it.isNotEmpty() } ?: key
    }

    @Synchronized
    private fun file(language: String): JSONObject = files.getOrPut(language) {
        try {
            ComboApplication.getContext().assets.open("sdk/lang/$language.json")
                .bufferedReader().use { JSONObject(it.readText()) }
        } catch (e: Exception) {
            ComboLog.d("no texts for language $language")
            JSONObject()
        }
    }
}
