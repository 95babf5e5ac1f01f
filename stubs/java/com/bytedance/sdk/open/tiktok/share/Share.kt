/*
 * Stand-in for the TikTok OpenSDK (not served on Maven Central): the share request sent to the
 * TikTok app and the answer it sends back.
 */
package com.bytedance.sdk.open.tiktok.share

import com.bytedance.sdk.open.tiktok.base.MediaContent
import com.bytedance.sdk.open.tiktok.common.model.BaseReq
import com.bytedance.sdk.open.tiktok.common.model.BaseResp

class Share {

    enum class Format { DEFAULT }

    class Request : BaseReq() {
        @JvmField
        var mHashTagList: ArrayList<String> = ArrayList()

        @JvmField
        var mMediaContent: MediaContent? = null

        @JvmField
        var mShareFormat: Format = Format.DEFAULT

        override val type: Int
            get() = TYPE_SHARE
    }

    class Response : BaseResp() {
        var subErrorCode: Int = 0

        override val type: Int
            get() = TYPE_SHARE
    }
}
