/*
 * Shares one image or several images to TikTok through its open SDK. init must run first: it reads
 * the client key from manifest meta-data and sets hasInit only when the key is non-empty. share
 * checks init and whether TikTok is installed, then resolves image paths through FetchFileTask or
 * MultiImagesTask. Below Android 7.0 it copies them to the app's external files directory, then
 * hands the paths to shareImages, which builds the SDK request. The final result arrives in
 * TikTokCallActivity, while start, failure, uninstalled and unsupported events are sent to
 * ShareManager from here.
 */
package com.landaren.sora.share.tiktok

import android.app.Activity
import android.content.Context
import android.os.Build
import android.util.Log
import com.bytedance.sdk.open.tiktok.TikTokOpenApiFactory
import com.bytedance.sdk.open.tiktok.TikTokOpenConfig
import com.bytedance.sdk.open.tiktok.base.ImageObject
import com.bytedance.sdk.open.tiktok.base.MediaContent
import com.bytedance.sdk.open.tiktok.share.Share
import com.landaren.sora.share.core.FetchFileTask
import com.landaren.sora.share.core.ImageEntity
import com.landaren.sora.share.core.MultiImagesTask
import com.landaren.sora.share.core.Platform
import com.landaren.sora.share.core.ShareData
import com.landaren.sora.share.core.ShareManager
import com.landaren.sora.share.core.Utils
import java.io.File

class TikTokPlatform : Platform {

    /**
     * Stays false when the client key is missing, which makes every later share fail with code -3.
     */
    var hasInit = false

    override fun init(context: Context) {
        // An empty or missing key only logs a warning. It does not throw, so the app keeps running
        // without TikTok sharing.
        Utils.getMetaDataString(context, TikTokShareConst.META_KEY_CLIENT_KEY).also {
            if (!it.isNullOrEmpty()) {
                hasInit = true
                TikTokOpenApiFactory.init(TikTokOpenConfig(it))
            } else {
                Log.w(
                    "TikTokPlatform",
                    "Please check manifest! Make sure you set the TikTokPlatform clientKey!"
                )
            }
        }
    }

    override fun share(activity: Activity, shareType: String, data: ShareData) {
        if (!hasInit) {
            ShareManager.dispatchShareFailure(-3, "call init first")
            return
        }

        val openApi = TikTokOpenApiFactory.create(activity)
        // When TikTok is missing, only dispatchUninstalled is sent and no failure code.
        if (!openApi.isAppInstalled) {
            ShareManager.dispatchUninstalled()
            return
        }
        when (shareType) {
            ShareManager.TYPE_IMAGE -> {
                data.img?.also {
                    FetchFileTask(
                        activity, arrayListOf(
                            "com.zhiliaoapp.musically",
                            "com.ss.android.ugc.trill"
                        ), 0, false, true, null, {
                            // A null or empty path from the task ends this share with code -2, and
                            // nothing is sent to TikTok.
                            if (it.isNullOrEmpty()) {
                                ShareManager.dispatchShareFailure(-2, "get image uri failed")
                                return@FetchFileTask
                            }
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                                // 7.0 以下需要同步本地文件至外部空间
                                val srcFile = File(it)
                                // The copy keeps the source file name. For example, a source
                                // ending in a.jpg becomes a.jpg in the external files directory,
                                // and an existing file there is overwritten. The copy is skipped
                                // when the source already is that destination.
                                val desFile = File(activity.getExternalFilesDir(null), srcFile.name)
                                if (desFile.absolutePath != srcFile.absolutePath) {
                                    srcFile.copyTo(desFile, true)
                                }
                                shareImages(
                                    listOf(desFile.absolutePath),
                                    activity,
                                    data.content
                                )
                            } else {
                                shareImages(listOf(it), activity, data.content)
                            }
                        }
                    ).execute(it)
                } ?: ShareManager.dispatchShareFailure(-2, "image is null")
            }

            ShareManager.TYPE_MULTI_IMAGES -> {
                data.images?.also {
                    // The first lambda gives a path string or null for one ImageEntity. The second
                    // lambda receives the collected results.
                    MultiImagesTask<ImageEntity, String?>({
                        it.getFileUrl(
                            activity, true, arrayListOf(
                                "com.zhiliaoapp.musically",
                                "com.ss.android.ugc.trill"
                            )
                        )
                    }, {
                        // Failure is reported when no image resolved. Null entries are dropped
                        // below, so the images that resolved are still shared.
                        if (it?.filterNotNull().isNullOrEmpty()) {
                            ShareManager.dispatchShareFailure(-2, "get image uri failed")
                            return@MultiImagesTask
                        }
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            // 7.0 以下需要同步本地文件至外部空间
                            val desPathList = arrayListOf<String>()
                            // Every resolved path is copied the same way as the single-image case,
                            // and the destination paths keep the input order.
                            it.filterNotNull().forEach { imageUri ->
                                val srcFile = File(imageUri)
                                val desFile =
                                    File(activity.getExternalFilesDir(null), srcFile.name)
                                if (desFile.absolutePath != srcFile.absolutePath) {
                                    srcFile.copyTo(desFile, true)
                                }
                                desPathList.add(desFile.absolutePath)
                            }
                            shareImages(desPathList, activity, data.content)
                        } else {
                            shareImages(it.filterNotNull(), activity, data.content)
                        }
                    }).execute(it)
                } ?: ShareManager.dispatchShareFailure(-2, "image is null")
            }

            else -> {
                // Any type other than a single image or multiple images is reported as
                // unsupported, together with the requested type.
                ShareManager.dispatchUnSupport(shareType, "tiktok don't support this shareType!")
            }
        }
    }

    /**
     * Builds one share request from the given paths, with no further checks on them. imageUris
     * must already be resolved file paths.
     */
    private fun shareImages(imageUris: List<String>, activity: Activity, tags: String) {
        val ttOpenApi = TikTokOpenApiFactory.create(activity)
        val imagePath = ArrayList<String>()
        imagePath.addAll(imageUris)
        val imageObject = ImageObject().apply {
            mImagePaths = imagePath
        }

        val media = MediaContent().apply {
            mMediaObject = imageObject
        }

        val req = Share.Request().also { request ->
            request.mHashTagList = ArrayList()
            // The content text becomes hashtags split on "|". For example, "cat|dog" gives the
            // tags cat and dog, and an empty text gives a single empty tag.
            request.mHashTagList.addAll(tags.split("|"))
            request.mMediaContent = media
            request.mShareFormat = Share.Format.DEFAULT
            // Names the activity that the SDK starts with the result, where onResp turns it into
            // success, cancel or failure.
            request.callerLocalEntry = "com.landaren.sora.share.tiktok.TikTokCallActivity"
        }

        ttOpenApi.share(req)
        // Start is sent right after the request is handed to the SDK. Success or failure only
        // comes later, through TikTokCallActivity.
        ShareManager.dispatchShareStart()
    }

    override fun identity(): String = "23"
}
