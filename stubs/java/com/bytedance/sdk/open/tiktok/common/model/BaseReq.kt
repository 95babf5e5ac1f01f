/*
 * Stand-in for the TikTok OpenSDK (not served on Maven Central): a request to the TikTok app.
 */
package com.bytedance.sdk.open.tiktok.common.model

abstract class BaseReq {
    /** The full class name of the caller's activity that receives the answer. */
    var callerLocalEntry: String? = null

    abstract val type: Int

    companion object {
        const val TYPE_SHARE = 3
    }
}
