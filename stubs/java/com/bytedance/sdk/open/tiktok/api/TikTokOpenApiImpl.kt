/*
 * Stand-in for the TikTok OpenSDK (not served on Maven Central): checks for the TikTok app,
 * turns a share request into an intent for it, and reads the app's answer from the intent that
 * starts the caller's entry activity.
 */
package com.bytedance.sdk.open.tiktok.api

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import com.bytedance.sdk.open.tiktok.TikTokKeys
import com.bytedance.sdk.open.tiktok.base.ImageObject
import com.bytedance.sdk.open.tiktok.common.handler.IApiEventHandler
import com.bytedance.sdk.open.tiktok.common.model.BaseResp
import com.bytedance.sdk.open.tiktok.share.Share

internal class TikTokOpenApiImpl(
    private val activity: Activity,
    private val clientKey: String?
) : TikTokOpenApi {

    override val isAppInstalled: Boolean
        get() = installedPackage() != null

    private fun installedPackage(): String? = TikTokKeys.APP_PACKAGES.firstOrNull {
        try {
            activity.packageManager.getPackageInfo(it, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    override fun share(request: Share.Request): Boolean {
        val pkg = installedPackage() ?: return false
        val images = (request.mMediaContent?.mMediaObject as? ImageObject)?.mImagePaths ?: ArrayList()
        val intent = Intent(TikTokKeys.ACTION_SHARE)
            .setPackage(pkg)
            .putExtra(TikTokKeys.EXTRA_TYPE, request.type)
            .putExtra(TikTokKeys.EXTRA_CLIENT_KEY, clientKey)
            .putExtra(TikTokKeys.EXTRA_CALLER_PACKAGE, activity.packageName)
            .putExtra(TikTokKeys.EXTRA_CALLER_LOCAL_ENTRY, request.callerLocalEntry)
            .putStringArrayListExtra(TikTokKeys.EXTRA_HASHTAGS, request.mHashTagList)
            .putStringArrayListExtra(TikTokKeys.EXTRA_IMAGE_PATHS, images)
            .putExtra(TikTokKeys.EXTRA_FORMAT, request.mShareFormat.name)
        return try {
            activity.startActivity(intent)
            true
        } catch (e: Exception) {
            false
        }
    }

    override fun handleIntent(intent: Intent?, handler: IApiEventHandler?): Boolean {
        handler ?: return false
        when (intent?.getIntExtra(TikTokKeys.EXTRA_TYPE, 0) ?: 0) {
            BaseResp.TYPE_SHARE -> handler.onResp(Share.Response().apply {
                errorCode = intent!!.getIntExtra(TikTokKeys.EXTRA_ERROR_CODE, BaseResp.ERROR_UNKNOWN)
                subErrorCode = intent.getIntExtra(TikTokKeys.EXTRA_SUB_ERROR_CODE, 0)
                errorMsg = intent.getStringExtra(TikTokKeys.EXTRA_ERROR_MSG)
            })
            else -> {
                handler.onErrorIntent(intent)
                return false
            }
        }
        return true
    }
}
