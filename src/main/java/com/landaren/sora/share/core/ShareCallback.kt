package com.landaren.sora.share.core

/**
 * The results of one share, each with the platform id; the second form of each carries what is
 * known about the target app, or null.
 */
interface ShareCallback {
    fun onPlatformNotInstall(platform: String)

    fun onPlatformNotInstall(platform: String, targetAppInfo: ShareTargetAppInfo?)

    fun onShareCancel(platform: String)

    fun onShareCancel(platform: String, targetAppInfo: ShareTargetAppInfo?)

    fun onShareFailure(platform: String, code: Int, msg: String)

    fun onShareFailure(platform: String, code: Int, msg: String, targetAppInfo: ShareTargetAppInfo?)

    fun onShareStart(platform: String)

    fun onShareStart(platform: String, targetAppInfo: ShareTargetAppInfo?)

    fun onShareSuccess(platform: String)

    fun onShareSuccess(platform: String, targetAppInfo: ShareTargetAppInfo?)

    fun onShareUnSupported(platform: String, shareType: String, msg: String)

    fun onShareUnSupported(platform: String, shareType: String, msg: String, targetAppInfo: ShareTargetAppInfo?)
}
