/*
 * Stand-in for the TikTok OpenSDK (not served on Maven Central): the images of a share, as
 * local file paths.
 */
package com.bytedance.sdk.open.tiktok.base

class ImageObject : MediaObject {
    @JvmField
    var mImagePaths: ArrayList<String> = ArrayList()
}
