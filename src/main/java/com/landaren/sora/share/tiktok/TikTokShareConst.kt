/*
 * Names the manifest meta-data key that TikTokPlatform.init reads the client key from.
 */
package com.landaren.sora.share.tiktok

object TikTokShareConst {
    const val META_KEY_CLIENT_KEY = "TikTokClientKey"
}
