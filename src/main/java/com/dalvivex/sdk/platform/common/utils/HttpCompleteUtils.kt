package com.dalvivex.sdk.platform.common.utils

import java.security.MessageDigest

object HttpCompleteUtils {

    /** The sign of [params]: SHA-256 (hex) of its entries sorted by key, as "k=v" joined by "&". */
    @JvmStatic
    fun generateSign(params: MutableMap<String, Any?>): String {
        val text = params.toSortedMap().entries.joinToString("&") { "${it.key}=${it.value ?: ""}" }
        return MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }
}
