package com.dalvivex.sdk.platform.common.utils

import com.landaren.combo.info.SDKInfo
import com.landaren.combo.language.MultiLangManager
import com.torvinor.framework.utils.ComboLog
import com.torvinor.openapi.ComboApplication
import org.json.JSONObject

/**
 * The platform texts by key, from the language tables in the assets
 * (sdk/platform/<language>.json): the caller's language first, then English, then the SDK's
 * texts (MultiLangManager).
 */
object OSTools {
    private const val FALLBACK_LANGUAGE = "en"
    private val tables = HashMap<String, JSONObject>()

    @JvmStatic
    fun getString(key: String): String =
        sequenceOf(SDKInfo.getCallerInfo().language.substringBefore('-').lowercase(), FALLBACK_LANGUAGE)
            .filter { it.isNotEmpty() }
            .map { table(it).optString(key) }
            .firstOrNull { it.isNotEmpty() } ?: MultiLangManager.getString(key)

    @Synchronized
    private fun table(language: String): JSONObject = tables.getOrPut(language) {
        try {
            ComboApplication.getContext().assets.open("sdk/platform/$language.json")
                .bufferedReader().use { JSONObject(it.readText()) }
        } catch (e: Exception) {
            ComboLog.i("no platform texts for language $language", e)
            JSONObject()
        }
    }
}
