/*
 * Stand-in for the TikTok OpenSDK (not served on Maven Central): the packages of the TikTok app
 * and the intent extras that carry a share request to the app and its answer back to the
 * caller's entry activity.
 */
package com.bytedance.sdk.open.tiktok

object TikTokKeys {
    val APP_PACKAGES = listOf("com.zhiliaoapp.musically", "com.ss.android.ugc.trill")
    const val ACTION_SHARE = "com.bytedance.sdk.open.tiktok.action.SHARE"

    const val EXTRA_TYPE = "tiktok.extra.type"
    const val EXTRA_CLIENT_KEY = "tiktok.extra.client_key"
    const val EXTRA_CALLER_PACKAGE = "tiktok.extra.caller_package"
    const val EXTRA_CALLER_LOCAL_ENTRY = "tiktok.extra.caller_local_entry"
    const val EXTRA_HASHTAGS = "tiktok.extra.hashtags"
    const val EXTRA_IMAGE_PATHS = "tiktok.extra.image_paths"
    const val EXTRA_FORMAT = "tiktok.extra.format"
    const val EXTRA_ERROR_CODE = "tiktok.extra.error_code"
    const val EXTRA_SUB_ERROR_CODE = "tiktok.extra.sub_error_code"
    const val EXTRA_ERROR_MSG = "tiktok.extra.error_msg"
}
