/*
 * Stand-in for the TikTok OpenSDK (not served on Maven Central): keeps the config given at init
 * and builds the API object for an activity.
 */
package com.bytedance.sdk.open.tiktok

import android.app.Activity
import com.bytedance.sdk.open.tiktok.api.TikTokOpenApi
import com.bytedance.sdk.open.tiktok.api.TikTokOpenApiImpl

object TikTokOpenApiFactory {

    @Volatile
    private var config: TikTokOpenConfig? = null

    @JvmStatic
    fun init(config: TikTokOpenConfig): Boolean {
        this.config = config
        return config.clientKey.isNotEmpty()
    }

    @JvmStatic
    fun create(activity: Activity): TikTokOpenApi = TikTokOpenApiImpl(activity, config?.clientKey)
}
