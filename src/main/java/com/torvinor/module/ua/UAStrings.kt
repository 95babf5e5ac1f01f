package com.torvinor.module.ua

import com.landaren.combo.language.MultiLangManager

/**
 * The texts of the agreement screens, by their UAi18n key, from the language files in the assets
 * (sdk/s/<language>.json): the module's language first, then English, then the key itself.
 */
internal object UAStrings {
    fun get(key: String): String = MultiLangManager.getString(key, UAContext.language, "sdk/s")
}
