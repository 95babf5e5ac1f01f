/*
 * Stand-in for the TikTok OpenSDK (not served on Maven Central): the API that the share
 * platform and its entry activity call.
 */
package com.bytedance.sdk.open.tiktok.api

import android.content.Intent
import com.bytedance.sdk.open.tiktok.common.handler.IApiEventHandler
import com.bytedance.sdk.open.tiktok.share.Share

interface TikTokOpenApi {
    /** True when one of the TikTok app packages is installed. */
    val isAppInstalled: Boolean

    /** Sends the request to the installed TikTok app; false when it could not be sent. */
    fun share(request: Share.Request): Boolean

    /** Reads the TikTok app's answer from the intent and hands it to the handler. */
    fun handleIntent(intent: Intent?, handler: IApiEventHandler?): Boolean
}
