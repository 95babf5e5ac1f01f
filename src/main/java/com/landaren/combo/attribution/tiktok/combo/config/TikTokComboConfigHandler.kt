/*
 * Reads the TikTok SDK startup settings from the app manifest's meta-data and returns them only
 * when the SDK is switched on and fully configured. read fetches ApplicationInfo with
 * GET_META_DATA, trims the three string values and logs them through safelyLog. It then returns
 * null if the enabled flag is off. Otherwise it requires a non-empty app id and secret and an
 * Android app id equal to the package name. Any failed check or lookup error is caught, logged and
 * turned into null.
 */
package com.landaren.combo.attribution.tiktok.combo.config

import android.app.Application
import android.content.pm.PackageManager
import com.landaren.combo.attribution.tiktok.constant.TikTokConstant
import com.landaren.combo.attribution.tiktok.utils.TikTokLogUtil

object TikTokComboConfigHandler {

    data class Config(
        val appId: String,
        val appSecret: String,
        val androidAppId: String
    )

    fun read(context: Application): Config? =
        runCatching {
            val applicationInfo =
                context.packageManager.getApplicationInfo(
                    context.packageName,
                    PackageManager.GET_META_DATA
                )

            /**
             * With no meta-data declared, metaData is null; the getBoolean call then throws, and
             * read returns null after logging the error.
             */
            val metadata = applicationInfo.metaData

            /**
             * A missing flag defaults to false, so the SDK stays off unless the manifest enables
             * it.
             */
            val enabled =
                metadata.getBoolean(TikTokConstant.SDK_ENABLED, false)

            /**
             * A missing or whitespace-only value becomes empty here and fails the require checks
             * below.
             */
            val appId =
                metadata.getString(TikTokConstant.APP_ID)?.trim().orEmpty()

            val appSecret =
                metadata.getString(TikTokConstant.APP_SECRET)?.trim().orEmpty()

            val androidAppId =
                metadata.getString(TikTokConstant.ANDROID_APP_ID)?.trim().orEmpty()

            TikTokLogUtil.info(
                "startup params: enabled=$enabled, androidAppId=${TikTokLogUtil.safelyLog(
                    androidAppId
                )}, tiktokAppId=${TikTokLogUtil.safelyLog(appId)}, appSecret=${TikTokLogUtil.safelyLog(
                    appSecret
                )}"
            )

            if (!enabled) {
                TikTokLogUtil.info("static_disabled")
                // runCatching is inline, so this returns null from read itself and skips the
                // failure log.
                return null
            }

            require(appId.isNotEmpty()) { "TikTok App ID is missing" }
            require(appSecret.isNotEmpty()) { "TikTok App Secret is missing" }
            /**
             * Compared after trimming, so a value of "com.example.app " passes for package
             * com.example.app.
             */
            require(
                androidAppId == context.packageName
            ) { "TikTok Android App ID does not match package name" }

            TikTokLogUtil.info("module_config_load_success")

            Config(
                appId = appId,
                appSecret = appSecret,
                androidAppId = androidAppId
            )
        }
            .getOrElse { e ->
                TikTokLogUtil.error(
                    "module_config_load_failed",
                    e.message
                )
                // Failed require checks and package lookup errors both end here as null.
                null
            }
}
