package com.torvinor.module.ua

import com.torvinor.framework.utils.ComboLog
import com.torvinor.openapi.ComboApplication
import org.json.JSONObject

/**
 * The texts of the agreement screens, by their UAi18n key, from the language files in the assets
 * (sdk/s/<language>.json): the module's language first, then English, then the key itself.
 */
internal object UAStrings {
    private const val FALLBACK_LANGUAGE = "en"
    private val files = HashMap<String, JSONObject>()

    fun get(key: String): String =
        sequenceOf(UAContext.language, FALLBACK_LANGUAGE)
            .map { file(it).optString(key) }
            .firstOrNull { it.isNotEmpty() } ?: key

    @Synchronized
    private fun file(language: String): JSONObject = files.getOrPut(language) {
        try {
            ComboApplication.getContext().assets.open("sdk/s/$language.json")
                .bufferedReader().use { JSONObject(it.readText()) }
        } catch (e: Exception) {
            ComboLog.i("no agreement texts for language $language", e)
            JSONObject()
        }
    }
}
