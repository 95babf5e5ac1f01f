package com.dalvivex.sdk.platform.common.utils

import java.security.MessageDigest

object HttpCompleteUtils {

    /**
     * The sign of [params]: the SHA-256, in lower-case hex, of its non-null entries sorted by key
     * and joined as key=value&key=value.
     */
    @JvmStatic
    fun generateSign(params: MutableMap<String, Any?>): String {
        val text = params.entries.filter { it.value != null }.sortedBy { it.key }
            .joinToString("&") { "${it.key}=${it.value}" }
        return MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
