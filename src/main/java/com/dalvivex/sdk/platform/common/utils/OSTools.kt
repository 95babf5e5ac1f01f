package com.dalvivex.sdk.platform.common.utils

import com.landaren.combo.language.MultiLangManager

object OSTools {

    /** The text of [key] in the game's language. */
    @JvmStatic
    fun getString(key: String): String = MultiLangManager.getString(key)
}
