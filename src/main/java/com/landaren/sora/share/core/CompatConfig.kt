package com.landaren.sora.share.core

/**
 * The raw remote compat settings for the Twitter share platform (prod config
 * share_twitter_compat_config), kept for that platform to read; null when absent.
 */
object TwitterCompatConfig {
    @Volatile
    var rawConfig: String? = null
        private set

    @JvmStatic
    fun setRawConfig(config: String?) {
        rawConfig = config
    }
}

/**
 * The raw remote compat settings for the Pinterest share platform (prod config
 * share_pinterest_compat_config), kept for that platform to read; null when absent.
 */
object PinterestCompatConfig {
    @Volatile
    var rawConfig: String? = null
        private set

    @JvmStatic
    fun setRawConfig(config: String?) {
        rawConfig = config
    }
}
