package com.landaRen.support.utils

import java.util.Locale

object FontNameUtils {

    /** Regions of the languages whose region code is not the language code itself. */
    private val REGIONS = mapOf("en" to "us", "ja" to "jp", "ko" to "kr", "vi" to "vn", "zh" to "cn")

    /**
     * The language-region name of a language code: "en" gives "en-us", "it" gives "it-it"; a
     * name with its region already ("zh-tw", "pt_BR") is kept, in lower case with a dash.
     */
    @JvmStatic
    fun getNewLangName(language: String): String {
        val lang = language.lowercase(Locale.ROOT).replace('_', '-')
        return if (lang.contains('-')) lang else "$lang-${REGIONS[lang] ?: lang}"
    }
}
