package com.torvinor.module.platform.utils

import com.landaren.combo.language.MultiLangManager

object PlatformTools {

    /** The text of [key] in the game's language. */
    @JvmStatic
    fun getString(key: String): String = MultiLangManager.getString(key)
}
