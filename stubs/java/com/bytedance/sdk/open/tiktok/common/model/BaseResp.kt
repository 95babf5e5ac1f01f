/*
 * Stand-in for the TikTok OpenSDK (not served on Maven Central): the TikTok app's answer.
 */
package com.bytedance.sdk.open.tiktok.common.model

abstract class BaseResp {
    var errorCode: Int = ERROR_UNKNOWN
    var errorMsg: String? = null

    abstract val type: Int

    val isSuccess: Boolean
        get() = errorCode == ERROR_OK

    val isCancel: Boolean
        get() = errorCode == ERROR_CANCEL

    companion object {
        const val TYPE_SHARE = 4
        const val ERROR_OK = 0
        const val ERROR_UNKNOWN = -1
        const val ERROR_CANCEL = -2
    }
}
