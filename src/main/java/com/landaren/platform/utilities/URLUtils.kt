package com.landaren.platform.utilities

import android.net.Uri

object URLUtils {

    enum class WhitelistMode {
        /**
         * A page under a whitelisted host gets the cookie on that host, so that every page below
         * it shares it; any other page gets it on its own host only.
         */
        PreferRoot
    }

    class Options(val hosts: Set<String>, val whitelistMode: WhitelistMode)

    /**
     * The domain that a cookie for [url] is set on: the whitelisted host that [url] is on or
     * under, or null (the page's own host only).
     */
    @JvmStatic
    fun cookieDomain(url: String, options: Options): String? {
        val host = Uri.parse(url).host?.lowercase() ?: return null
        return options.hosts.map { it.lowercase() }.firstOrNull { host == it || host.endsWith(".$it") }
    }
}
