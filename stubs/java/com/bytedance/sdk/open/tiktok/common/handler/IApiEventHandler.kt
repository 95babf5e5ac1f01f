/*
 * Stand-in for the TikTok OpenSDK (not served on Maven Central): receives what handleIntent
 * reads from the intent.
 */
package com.bytedance.sdk.open.tiktok.common.handler

import android.content.Intent
import com.bytedance.sdk.open.tiktok.common.model.BaseReq
import com.bytedance.sdk.open.tiktok.common.model.BaseResp

interface IApiEventHandler {
    fun onReq(request: BaseReq?)

    fun onResp(response: BaseResp?)

    fun onErrorIntent(intent: Intent?)
}
