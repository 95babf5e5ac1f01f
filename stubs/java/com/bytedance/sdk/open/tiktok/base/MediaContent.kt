/*
 * Stand-in for the TikTok OpenSDK (not served on Maven Central): the media of a share request.
 */
package com.bytedance.sdk.open.tiktok.base

interface MediaObject

class MediaContent {
    @JvmField
    var mMediaObject: MediaObject? = null
}
