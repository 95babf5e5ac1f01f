/*
 * Receives the TikTok SDK's result in a short-lived activity. onCreate passes the launching intent
 * to a TikTokOpenApi, which calls back onResp or onErrorIntent on this activity. Those two
 * callbacks report the outcome to ShareManager and always call finish, so the activity lasts for
 * one result only.
 */
package com.landaren.sora.share.tiktok

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.bytedance.sdk.open.tiktok.TikTokOpenApiFactory
import com.bytedance.sdk.open.tiktok.api.TikTokOpenApi
import com.bytedance.sdk.open.tiktok.common.handler.IApiEventHandler
import com.bytedance.sdk.open.tiktok.common.model.BaseReq
import com.bytedance.sdk.open.tiktok.common.model.BaseResp
import com.bytedance.sdk.open.tiktok.share.Share
import com.landaren.sora.share.core.ShareManager

class TikTokCallActivity : Activity(), IApiEventHandler {

    var ttOpenApi: TikTokOpenApi? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ttOpenApi = TikTokOpenApiFactory.create(this)
        // This activity is the handler, so the SDK delivers the parsed result through its
        // callbacks.
        ttOpenApi?.handleIntent(intent, this)
    }

    /**
     * Requests from TikTok are ignored. Only responses and intent errors reach ShareManager.
     */
    override fun onReq(request: BaseReq?) {
    }

    override fun onResp(resp: BaseResp?) {
        if (resp == null) {
            Log.d("TikTokCallActivity", "onResp null")
            // A null response uses failure code -1, the same code used here for failed shares and
            // bad intents.
            ShareManager.dispatchShareFailure(-1, "tiktok share resp null")
            finish()
            return
        }

        // Only a share response is cast to Share.Response and dispatched. Other responses dispatch
        // nothing but still finish.
        if (resp.type == BaseResp.TYPE_SHARE) {
            val response = resp as Share.Response
            Log.d(
                "TikTokCallActivity",
                "tiktok share result,errorCode:${response.errorCode},sub code:${response.subErrorCode},error msg:${response.errorMsg}"
            )
            // Success is checked before cancel, so a response flagged as both counts as success.
            // Any other result is a failure whose message carries the SDK's error code, sub code
            // and error text.
            when {
                response.isSuccess -> {
                    ShareManager.dispatchShareSuccess()
                }
                response.isCancel -> {
                    ShareManager.dispatchShareCancel()
                }
                else -> {
                    ShareManager.dispatchShareFailure(
                        -1,
                        "tiktok share failed,errorCode:${response.errorCode},sub code:${response.subErrorCode},error msg:${response.errorMsg}"
                    )
                }
            }
        }
        finish()
    }

    override fun onErrorIntent(intent: Intent?) {
        Log.w("TikTokCallActivity", "tiktok share onErrorIntent")
        // An intent the SDK could not parse still counts as a failed share, so the caller is never
        // left without a result.
        ShareManager.dispatchShareFailure(-1, "tiktok share intent error")
        finish()
    }
}
