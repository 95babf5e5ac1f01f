package com.landaren.sora.share.core

import android.app.Activity
import android.content.Context
import java.util.concurrent.ConcurrentHashMap

/**
 * The registry of share platforms, keyed by identity, and the share in progress: each share call
 * makes its callback the current one, and each dispatch* call of a platform goes to it. Start
 * keeps the share in progress; every other result ends it, so a later result of the same share
 * is logged and dropped. A platform id with no registered platform answers unsupported.
 */
object ShareManager {

    const val TYPE_TEXT = "1"
    const val TYPE_IMAGE = "2"
    const val TYPE_WEB_PAGE = "3"
    const val TYPE_MULTI_IMAGES = "5"

    /** The platform ids of the community shares (see ShareHandler.getSharePlatform). */
    private const val HYPERION = "12"
    private const val HOYOLAB = "14"
    private const val BILIBILI = "15"

    private val platforms = ConcurrentHashMap<String, Platform>()

    private class Current(val platform: String, val callback: ShareCallback)

    @Volatile
    private var current: Current? = null

    /** Initialises each platform and registers those whose init does not throw. */
    @JvmStatic
    fun injectPlatformAndInit(context: Context, list: List<Platform>) {
        list.forEach {
            try {
                it.init(context)
                platforms[it.identity()] = it
            } catch (t: Throwable) {
                ShareLog.w("platform ${it.identity()} failed to init, not registered", t)
            }
        }
    }

    @JvmStatic
    fun shareText(activity: Activity, platform: String, callback: ShareCallback, text: String) {
        share(activity, platform, callback, TYPE_TEXT, ShareData(content = text))
    }

    /**
     * Several images go as TYPE_MULTI_IMAGES; a single one goes as TYPE_IMAGE when
     * [singleAsImage] is set, as the platforms that take several images also take one.
     */
    @JvmStatic
    fun shareMultiImages(
        activity: Activity,
        platform: String,
        callback: ShareCallback,
        images: List<ImageEntity>,
        singleAsImage: Boolean,
        text: String,
        title: String
    ) {
        val type = if (singleAsImage && images.size == 1) TYPE_IMAGE else TYPE_MULTI_IMAGES
        share(activity, platform, callback, type, ShareData(images.firstOrNull(), images, text, title))
    }

    @JvmStatic
    fun shareWebPage(
        activity: Activity,
        platform: String,
        callback: ShareCallback,
        title: String,
        text: String,
        img: ImageEntity?,
        url: String
    ) {
        share(activity, platform, callback, TYPE_WEB_PAGE, ShareData(img, listOfNotNull(img), text, title, url))
    }

    @JvmStatic
    fun hyperionShare(activity: Activity, callback: ShareCallback, bean: MysShareBean) {
        share(activity, HYPERION, callback, bean.kind, ShareData(content = bean.text, title = bean.title, action = bean))
    }

    @JvmStatic
    fun hoyolabShare(activity: Activity, callback: ShareCallback, bean: MysShareBean) {
        share(activity, HOYOLAB, callback, bean.kind, ShareData(content = bean.text, title = bean.title, action = bean))
    }

    @JvmStatic
    fun biliShare(activity: Activity, callback: ShareCallback, action: BiliShareAction) {
        share(activity, BILIBILI, callback, action.kind, ShareData(content = (action as? DynamicAction)?.shareText ?: "", action = action))
    }

    private fun share(activity: Activity, platformId: String, callback: ShareCallback, shareType: String, data: ShareData) {
        current = Current(platformId, callback)
        val platform = platforms[platformId]
        if (platform == null) {
            dispatchUnSupport(shareType, "platform $platformId is not in this build")
            return
        }
        ShareLog.d("share $shareType to platform $platformId")
        try {
            platform.share(activity, shareType, data)
        } catch (e: Exception) {
            ShareLog.w("platform $platformId failed to share", e)
            dispatchShareFailure(-1, "share error: ${e.message}")
        }
    }

    @JvmStatic
    fun dispatchShareStart() {
        val share = current ?: return dropped("start")
        share.callback.onShareStart(share.platform, null)
    }

    @JvmStatic
    fun dispatchShareSuccess() {
        val share = end() ?: return dropped("success")
        share.callback.onShareSuccess(share.platform, null)
    }

    @JvmStatic
    fun dispatchShareCancel() {
        val share = end() ?: return dropped("cancel")
        share.callback.onShareCancel(share.platform, null)
    }

    @JvmStatic
    fun dispatchShareFailure(code: Int, msg: String) {
        val share = end() ?: return dropped("failure $code $msg")
        share.callback.onShareFailure(share.platform, code, msg, null)
    }

    @JvmStatic
    fun dispatchUninstalled() {
        val share = end() ?: return dropped("not installed")
        share.callback.onPlatformNotInstall(share.platform, null)
    }

    @JvmStatic
    fun dispatchUnSupport(shareType: String, msg: String) {
        val share = end() ?: return dropped("unsupported $shareType")
        share.callback.onShareUnSupported(share.platform, shareType, msg, null)
    }

    @Synchronized
    private fun end(): Current? = current.also { current = null }

    private fun dropped(event: String) {
        ShareLog.w("share result ($event) with no share in progress, dropped")
    }
}
