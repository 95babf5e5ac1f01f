/*
 * Holds compile-time constants: a storage file name and key, configuration key names, and a
 * debug-mode flush time. Being const val, each value is inlined where it is used.
 */
package com.landaren.combo.attribution.tiktok.constant

/**
 * TikTok 相关常量。
 */
internal object TikTokConstant {
    /** SP 文件名 */
    const val SP_NAME = "tiktok_sdk_sp"

    /** 激活状态标记的 key */
    const val SP_ACTIVE = "tiktok_active_key"

    const val APP_ID = "tiktok_app_id"
    const val APP_SECRET = "app_secret"
    const val ANDROID_APP_ID = "app_id"
    const val SDK_ENABLED = "enable"

    /**
     * BOX_CONFIG and BOX_ENABLED are a key pair separate from the app id, secret and enable keys
     * above.
     */
    const val BOX_CONFIG = "tiktok_config"
    const val BOX_ENABLED = "enabled"

    /**
     * 调试模式下的 flush 时间。
     */
    const val DEBUG_FLUSH_TIME = 5
}
