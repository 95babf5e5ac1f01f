/*
 * Turns a JSON share request from the host into a call on ShareManager and reports the outcome
 * through the host's IShareModule callback. The singleton must have init called once: it copies
 * the log switch and the Twitter and Pinterest compat settings, then registers whichever platform
 * classes can be loaded by reflection. share re-copies those settings on every call and hands off
 * to doShare. doShare parses the request, maps the host platform number to a ShareManager platform
 * id, and then takes one of four routes: Hyperion or HoYoLab post beans, a Bilibili dynamic, or
 * the common text, image and web-page path. Several steps read the bundled share_config.json
 * asset, and every outcome reaches the caller through a ShareHandlerCallback.
 */
package com.torvinor.module.share.sora

import android.content.Context
import android.os.Build
import android.os.Environment
import android.text.TextUtils
import com.torvinor.framework.base.SDKConfig
import com.torvinor.framework.utils.ComboLog
import com.torvinor.openapi.ComboApplication
import com.landaRen.support.utils.GsonUtils
import com.landaRen.support.utils.ImageUtils
import com.landaRen.support.utils.Utility
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.interf.IShareModule
import com.landaren.combo.trace.H5LogProxy
import com.landaren.combo.utils.JSONHelper
import com.landaren.platform.utilities.LogRetentionHelper
import com.landaren.sora.share.core.BiliShareAction
import com.landaren.sora.share.core.DynamicAction
import com.landaren.sora.share.core.ImageEntity
import com.landaren.sora.share.core.MysShareBean
import com.landaren.sora.share.core.PinterestCompatConfig
import com.landaren.sora.share.core.Platform
import com.landaren.sora.share.core.ShareCallback
import com.landaren.sora.share.core.ShareLog
import com.landaren.sora.share.core.ShareManager
import com.landaren.sora.share.core.ShareTargetAppInfo
import com.landaren.sora.share.core.TwitterCompatConfig
import java.io.BufferedReader
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

/**
 * Only one instance exists, reached through the companion's instance; the private constructor
 * keeps other code from making more.
 */
class ShareHandler private constructor() {

    /**
     * Set only after every init step has finished without throwing. share refuses to work until it
     * is true.
     */
    var isInit: Boolean = false

    /**
     * Runs its steps only on the first successful call. If any step throws, the exception is
     * logged, isInit stays false, and a later call runs every step again.
     */
    fun init(context: Context) {
        try {
            if (!isInit) {
                // Both syncs run before injectPlatformAndInit, so ShareLog and the compat configs
                // already hold their values when the platforms are created.
                syncShareLogSwitch()
                syncShareCompatConfig()
                ShareManager.injectPlatformAndInit(context, getPlatforms())
                isInit = true
            }
        } catch (e: Exception) {
            ComboLog.d("Initialization failed", e)
        }
    }

    private fun syncShareLogSwitch() {
        // The share library's verbose logging follows the host's debug log switch.
        ShareLog.verbose = ComboLog.allowD
    }

    private fun syncShareCompatConfig() {
        // Each key is read from the production config center. A missing key passes null to the
        // compat config.
        TwitterCompatConfig.setRawConfig(readCompatConfig("share_twitter_compat_config"))
        PinterestCompatConfig.setRawConfig(readCompatConfig("share_pinterest_compat_config"))
    }

    /**
     * Returns the config value as text: null if the key is absent, a String unchanged, and any
     * other value (for example a parsed map) serialised to a JSON string by JSONHelper.
     */
    private fun readCompatConfig(key: String): String? {
        return when (val raw = ConfigCenter.prodConfig().config[key]) {
            null -> null
            is String -> raw
            else -> JSONHelper.toJSONString(raw)
        }
    }

    /**
     * Builds the platform list by reflection, so a platform whose class cannot be loaded or
     * instantiated is skipped without stopping the others. Loaded platforms keep the order of the
     * names below.
     */
    private fun getPlatforms(): List<Platform> {
        val list = mutableListOf<Platform>()
        val platformList = mutableListOf(
            "com.landaren.sora.share.weibo.WeiboPlatform",
            "com.landaren.sora.share.qq.QQPlatform",
            "com.landaren.sora.share.twitter.TwitterPlatform",
            "com.landaren.sora.share.kakao.KakaoStoryPlatform",
            "com.landaren.sora.share.qq.QZonePlatform",
            "com.landaren.sora.share.facebook.FacebookPlatform",
            "com.landaren.sora.share.instagram.InstagramPlatform",
            "com.landaren.sora.share.whatsapp.WhatsAppPlatform",
            "com.landaren.sora.share.hyperion.HyperionPlatform",
            "com.landaren.sora.share.hoyolab.HoyolabPlatform",
            "com.landaren.sora.share.bilibili.BiliSharePlatform",
            "com.landaren.sora.share.weixin.bypass.WeiXinBypassFriendPlatform",
            "com.landaren.sora.share.weixin.bypass.WeiXinBypassTimelinePlatform",
            "com.landaren.sora.share.qq.bypass.QQByPassPlatform",
            "com.landaren.sora.share.douyin.DouyinPlatform",
            "com.landaren.sora.share.douyin.DouyinIMPlatform",
            "com.landaren.sora.share.douyin.DouyinIntentPlatform",
            "com.landaren.sora.share.tiktok.TikTokPlatform",
            "com.landaren.sora.share.facebook.intent.FacebookIntentPlatform",
            "com.landaren.sora.share.xhs.XHSPlatform",
            "com.landaren.sora.share.kuaishou.KuaishouPlatform",
            "com.landaren.sora.share.kuaishou.KuaishouIMPlatform",
            "com.landaren.sora.share.line.LinePlatform",
            "com.landaren.sora.share.discord.DiscordPlatform",
            "com.landaren.sora.share.pinterest.PinterestPlatform",
        )
        platformList.forEach {
            try {
                // newInstance needs a public no-argument constructor. A missing class, a failing
                // constructor, or a class that does not implement Platform all land in the catch,
                // because the catch takes any Throwable.
                val obj = Class.forName(it).newInstance()
                list.add(obj as Platform)
            } catch (t: Throwable) {
                // Only a debug line is written, so a platform absent from the build is not
                // reported to the caller as an error.
                ComboLog.d("Fail to add platform($it)!")
            }
        }
        return list
    }

    /**
     * Fails at once with SHARE_SHARE_FAILED if init has not succeeded or params is null. Otherwise
     * the compat settings are refreshed, so config changes made since init apply to this share.
     */
    fun share(params: String?, callback: IShareModule.IShareCallback?) {
        if (isInit) {
            syncShareLogSwitch()
            syncShareCompatConfig()
            ComboLog.i("share")
            if (params != null) {
                // The wrapper passes both overloads on to the caller's callback unchanged. A null
                // callback simply drops every result.
                doShare(params, object : IShareModule.IShareCallback {
                    override fun onShareResult(code: Int, message: String) {
                        callback?.onShareResult(code, message)
                    }

                    override fun onShareResult(code: Int, message: String, vararg extras: Pair<String, Any>) {
                        callback?.onShareResult(code, message, *extras)
                    }
                })
            } else {
                callback?.onShareResult(
                    ShareResult.SHARE_SHARE_FAILED,
                    "share failed | empty parameters"
                )
            }
        } else {
            callback?.onShareResult(
                ShareResult.SHARE_SHARE_FAILED,
                "share failed | not initialized successfully"
            )
        }
    }

    @Suppress("LongMethod")
    private fun doShare(params: String, comboCallback: IShareModule.IShareCallback?) {
        try {
            val jsonObject = JSONObject(params)
            // platform and type are required: getInt throws if either is missing or not numeric,
            // and that lands in the catch at the end. The other fields fall back to empty strings.
            val comboSharePlatform = jsonObject.getInt("platform")
            val type = jsonObject.getInt("type")
            var text = jsonObject.optString("content")
            val title = jsonObject.optString("title")
            val urlTitle = jsonObject.optString("url_title")
            val url = jsonObject.optString("url")
            val urlCover = jsonObject.optString("url_cover")

            // This also checks the platform number. An unmapped number throws
            // IllegalArgumentException before any event is recorded, and the generic failure below
            // reports it.
            val soraSharePlatform = getSharePlatform(comboSharePlatform)
            H5LogProxy.recordEvent(
                hashMapOf(
                    "module" to "share",
                    "function" to "share_start_call",
                    "share_platform" to comboSharePlatform,
                    "share_type" to type
                )
            )
            // Only host platform 22 maps to "21". The request is rejected before any share starts
            // unless share_config.json has a DouYin object whose use_intent is false.
            if (soraSharePlatform == "21") {
                val configData = BufferedReader(
                    InputStreamReader(
                        ComboApplication.getContext().assets.open("share_config.json"),
                        Charsets.UTF_8
                    )
                ).use { reader ->
                    reader.readText()
                }
                // optBoolean gives false when the key is missing. So a DouYin object without
                // use_intent passes the check, while a missing DouYin object gives null, and null
                // != false, so the request fails.
                val douyinObj = JSONObject(configData).optJSONObject("DouYin")
                // 不支持im分享
                if (douyinObj?.optBoolean("use_intent") != false) {
                    comboCallback?.onShareResult(
                        ShareResult.SHARE_SHARE_FAILED,
                        "share failed | channel not support douyin im share",
                        "platform" to comboSharePlatform,
                        "type" to type
                    )
                    return
                }
            }
            val isHyperionShare = isHyperionShare(comboSharePlatform)
            val isHoYoLabShare = isHoYoLabShare(comboSharePlatform)
            // Host platform 20 goes to Bilibili, which getSharePlatform maps to "15".
            val isBiliShare = comboSharePlatform == 20
            // justCallbackSuccess is true for Hyperion, HoYoLab and host platforms 21–24, 26 and
            // 27. For these, ShareHandlerCallback reports success as soon as the share starts, not
            // when it completes.
            val comboShareCallback = getShareCallback(
                comboSharePlatform,
                type,
                params,
                isHyperionShare ||
                    isHoYoLabShare ||
                    comboSharePlatform == 21 ||
                    comboSharePlatform == 22 ||
                    comboSharePlatform == 23 ||
                    comboSharePlatform == 24 ||
                    comboSharePlatform == 26 ||
                    comboSharePlatform == 27,
                comboCallback
            )
            // 米游社平台多参数分享
            val imagesStr = jsonObject.optString("images")
            val forumId = jsonObject.optString("forum") // 社区id
            val topics = jsonObject.optString("topics") // 话题id ["xxx","xxx"]
            val postId = jsonObject.optString("post") // 帖子id
            val instantId = jsonObject.optString("instant") // 快速转发id
            val source = jsonObject.optString("source") // 来源
            val templateId = jsonObject.optString("template_id")
            val eventId = jsonObject.optString("event_id")
            val categoryId = jsonObject.optString("category_id")
            val filterTemplates = jsonObject.optString("filter_templates") // 过滤出来的模板id
            var mysShareBean: MysShareBean? = null
            var biliShareAction: DynamicAction? = null
            // The three branches below use the same images and topics strings from the request,
            // but only one of them runs.
            if (isHyperionShare || isHoYoLabShare) {
                mysShareBean = getShareBean(
                    comboSharePlatform,
                    text,
                    title,
                    urlTitle,
                    imagesStr,
                    url,
                    forumId,
                    topics,
                    postId,
                    instantId,
                    source,
                    eventId,
                    categoryId,
                    templateId,
                    filterTemplates
                )
            } else if (isBiliShare) {
                // topics and images are JSON array texts parsed by GsonUtils. Only the first topic
                // reaches the Bilibili action.
                val topicList = GsonUtils.toList(topics, String::class.java)
                val imgList = ArrayList<String>()
                // Base64 images are first written to files under getDefaultPath; an image whose
                // conversion fails is dropped without a log. Other strings are passed through as
                // they are.
                GsonUtils.toList(imagesStr, String::class.java).forEachIndexed { index, imgUrl ->
                    if (ImageUtils.isBase64Image(imgUrl)) {
                        val fmt = ImageUtils.getBase64ImageFormat(imgUrl) ?: "png"
                        val dest = getDefaultPath(index, fmt)
                        if (Utility.convertBase64ToFile(imgUrl, dest)) {
                            imgList.add(dest)
                        }
                    } else {
                        imgList.add(imgUrl)
                    }
                }
                // Text, images and topic are set only when they have content, so the action keeps
                // its own defaults for empty fields.
                biliShareAction = BiliShareAction.shareDynamic().also {
                    if (text.isNotEmpty()) {
                        it.shareText = text
                    }
                    if (imgList.isNotEmpty()) {
                        it.imgList = imgList
                    }
                    if (!topicList.isNullOrEmpty()) {
                        it.topic = topicList[0]
                    }
                }
            }
            // The Hyperion, HoYoLab and Bilibili routes each return here, so doCommonShare never
            // handles those platforms.
            if (isHyperionShare) {
                mysShareBean?.let {
                    ShareManager.hyperionShare(
                        SDKConfig.getInstance().activity,
                        comboShareCallback,
                        it
                    )
                }
                return
            }
            if (isHoYoLabShare) {
                mysShareBean?.let {
                    ShareManager.hoyolabShare(
                        SDKConfig.getInstance().activity,
                        comboShareCallback,
                        it
                    )
                }
                return
            }
            if (isBiliShare) {
                biliShareAction?.let {
                    ShareManager.biliShare(
                        SDKConfig.getInstance().activity,
                        comboShareCallback,
                        it
                    )
                }
                return
            }
            // Host platforms 21 and 23 share the topics joined by "|" in place of content. For
            // example, topics ["a","b"] gives text "a|b".
            if (comboSharePlatform == 21 || comboSharePlatform == 23) {
                val topicList = GsonUtils.toList(topics, String::class.java)
                text = topicList.joinToString("|")
            }
            // For host platform 23, if the joined text is empty, the app's label is used. A
            // failure to read it is only logged and the text stays empty.
            if (comboSharePlatform == 23 && text.isEmpty()) {
                try {
                    val packageManager = ComboApplication.getContext().packageManager
                    val packageInfo = packageManager.getApplicationInfo(ComboApplication.getContext().packageName, 0)
                    text = packageManager.getApplicationLabel(packageInfo).toString()
                } catch (e: Throwable) {
                    ComboLog.w("tiktok get application label error", e)
                }
            }
            // Here images is read as an org.json array, not through GsonUtils. If the field is
            // missing or is not an array, the result is an empty list.
            val images = getShareImages(jsonObject.optJSONArray("images"))
            doCommonShare(
                type,
                comboSharePlatform,
                soraSharePlatform,
                comboShareCallback,
                text,
                images,
                title,
                url,
                urlCover,
                comboCallback
            )
        } catch (e: Exception) {
            // This catch takes every exception in doShare, including missing platform or type, an
            // unmapped platform, an unreadable share_config.json on the DouYin check, and parse
            // errors in the nested data. All of them report the same JSON-type message.
            ComboLog.d("Caught error when share", e)
            comboCallback?.onShareResult(
                ShareResult.SHARE_SHARE_FAILED,
                "share failed | parameters are not the type of json"
            )
        }
    }

    private fun getShareBean(
        platformNum: Int,
        content: String?,
        title: String?,
        urlTitle: String?,
        images: String?,
        url: String?,
        forumId: String?,
        topics: String?,
        postId: String?,
        instantId: String?,
        source: String?,
        eventId: String?,
        categoryId: String?,
        templateId: String?,
        filterTemplate: String?
    ): MysShareBean? {
        // backToGameTip starts as the package name, and that value is kept only if reading
        // share_config.json throws.
        var backToGameTip = ComboApplication.getContext().packageName
        var appId = ""
        var hoyoLabGameId = ""
        var gameId = ""
        try {
            val configData = BufferedReader(
                InputStreamReader(
                    ComboApplication.getContext().assets.open("share_config.json"),
                    Charsets.UTF_8
                )
            ).use { reader ->
                reader.readText()
            }
            val jsonObject = JSONObject(configData)
            val hoyoLabObj = jsonObject.optJSONObject("HoYoLab")
            // If the config reads but has no HoYoLab object, backToGameTip and hoyoLabGameId
            // become empty strings instead of keeping their defaults.
            backToGameTip = hoyoLabObj?.optString("backToGameTip") ?: ""
            hoyoLabGameId = hoyoLabObj?.optString("gameId") ?: ""
            // appId and gameId come from the MiHoYoMYS entry and stay empty if it is absent. Empty
            // values are never set on the bean below.
            jsonObject.optJSONObject("MiHoYoMYS")?.also {
                appId = it.optString("appId")
                gameId = it.optString("gameId")
            }
        } catch (e: Exception) {
            ComboLog.d("Caught error when share", e)
        }
        val topicList = GsonUtils.toList(topics, String::class.java)
        val imgList = GsonUtils.toList(images, String::class.java)
        val filterTemplateList = GsonUtils.toList(filterTemplate, String::class.java)
        // Each Hyperion number is paired with a HoYoLab number of the same shape: 12/15 link post,
        // 13/16 image post, 14/17 comment. 18 and 19 are Hyperion only and 25 is HoYoLab only. Any
        // other number returns null.
        return when (platformNum) {
            12, 15 -> {
                MysShareBean.post(ComboApplication.getContext().packageName).also {
                    if (!title.isNullOrEmpty()) {
                        it.title = title
                    }
                    if (!content.isNullOrEmpty()) {
                        it.text = content
                    }
                    if (!url.isNullOrEmpty()) {
                        // The link title is urlTitle if it is not empty, then title. For example,
                        // urlTitle "" and title "T" gives "T". When the oversea config is on, the
                        // URL first goes through LogRetentionHelper.
                        it.addLink(
                            if (ConfigCenter.currentConfig().isOversea) {
                                LogRetentionHelper.addLrsagQueryIfMinor(url)
                            } else {
                                url
                            },
                            urlTitle?.ifEmpty { null } ?: title ?: ""
                        )
                    }
                    if (!forumId.isNullOrEmpty()) {
                        it.forumId = forumId
                    }
                    if (!topicList.isNullOrEmpty()) {
                        topicList.forEach { topicId ->
                            it.addTopic(topicId)
                        }
                    }
                    if (appId.isNotEmpty()) {
                        it.appId = appId
                    }
                    if (gameId.isNotEmpty()) {
                        it.gameId = gameId
                    }
                    addImage(it, imgList)
                    it.disPlayName = backToGameTip
                    // Only the HoYoLab variant gets HoYoLab settings. gameId and appId from
                    // MiHoYoMYS are still set on it when present.
                    if (platformNum == 15) {
                        it.setHoyolabConfig(
                            hoyoLabGameId,
                            templateId,
                            eventId,
                            source,
                            categoryId
                        )
                    }
                }
            }
            13, 16 -> {
                MysShareBean.imgPost(ComboApplication.getContext().packageName).also {
                    if (!title.isNullOrEmpty()) {
                        it.title = title
                    }
                    if (!content.isNullOrEmpty()) {
                        it.text = content
                    }
                    if (!forumId.isNullOrEmpty()) {
                        it.forumId = forumId
                    }
                    if (!topicList.isNullOrEmpty()) {
                        topicList.forEach { topicId ->
                            it.addTopic(topicId)
                        }
                    }
                    if (appId.isNotEmpty()) {
                        it.appId = appId
                    }
                    if (gameId.isNotEmpty()) {
                        it.gameId = gameId
                    }
                    addImage(it, imgList)
                    it.disPlayName = backToGameTip
                    if (platformNum == 16) {
                        it.setHoyolabConfig(
                            hoyoLabGameId,
                            templateId,
                            eventId,
                            source,
                            categoryId
                        )
                    }
                }
            }
            14, 17 -> {
                // The comment bean is built for postId and takes only text and images, with no
                // title, topics or ids.
                MysShareBean.comment(ComboApplication.getContext().packageName, postId ?: "").also {
                    if (!content.isNullOrEmpty()) {
                        it.text = content
                    }
                    addImage(it, imgList)
                    it.disPlayName = backToGameTip
                }
            }
            18 -> {
                MysShareBean.instant(ComboApplication.getContext().packageName).also {
                    if (appId.isNotEmpty()) {
                        it.appId = appId
                    }
                    if (!content.isNullOrEmpty()) {
                        it.text = content
                    }
                    if (!topicList.isNullOrEmpty()) {
                        topicList.forEach { topicId ->
                            it.addTopic(topicId)
                        }
                    }
                    addImage(it, imgList)
                    it.disPlayName = backToGameTip
                }
            }
            19 -> {
                MysShareBean.forward(ComboApplication.getContext().packageName).also {
                    if (appId.isNotEmpty()) {
                        it.appId = appId
                    }
                    if (!content.isNullOrEmpty()) {
                        it.text = content
                    }
                    if (!postId.isNullOrEmpty()) {
                        it.postId = postId
                    }
                    if (!instantId.isNullOrEmpty()) {
                        it.instantId = instantId
                    }
                    addImage(it, imgList)
                    it.disPlayName = backToGameTip
                }
            }
            25 -> {
                MysShareBean.template(ComboApplication.getContext().packageName).also {
                    if (!content.isNullOrEmpty()) {
                        it.text = content
                    }
                    if (!topicList.isNullOrEmpty()) {
                        topicList.forEach { topicId ->
                            it.addTopic(topicId)
                        }
                    }
                    if (!filterTemplateList.isNullOrEmpty()) {
                        filterTemplateList.forEach { filterTemplateId ->
                            it.addFilterTemplates(filterTemplateId)
                        }
                    }
                    addImage(it, imgList)
                    it.disPlayName = backToGameTip
                    // Template shares are only reached through HoYoLab (25), so the HoYoLab
                    // settings are always applied.
                    it.setHoyolabConfig(
                        hoyoLabGameId,
                        templateId,
                        eventId,
                        source,
                        categoryId
                    )
                }
            }
            else -> {
                null
            }
        }
    }

    /**
     * Adds the images in list order. Base64 images are written to a file and added as local
     * images, and one that fails to convert is logged and skipped. Network URLs are added as
     * remote images, and any other string is treated as a local file path.
     */
    private fun addImage(
        bean: MysShareBean,
        imgList: List<String>
    ) {
        imgList.forEachIndexed { index, imgUrl ->
            if (ImageUtils.isBase64Image(imgUrl)) {
                val fmt = ImageUtils.getBase64ImageFormat(imgUrl) ?: "png"
                val dest = getDefaultPath(index, fmt)
                if (Utility.convertBase64ToFile(imgUrl, dest)) {
                    bean.addLocalImage(SDKConfig.getInstance().activity, dest)
                } else {
                    ComboLog.d("Not supported Base64 converted to storage file $imgUrl")
                }
            } else {
                if (Utility.isNetworkResource(imgUrl)) {
                    bean.addRemoteImage(imgUrl)
                } else {
                    bean.addLocalImage(SDKConfig.getInstance().activity, imgUrl)
                }
            }
        }
    }

    /**
     * Dispatches on the request type: 1 is text, 2 is images, 3 is web page. Any other type is
     * reported as a failure and no share starts.
     */
    private fun doCommonShare(
        type: Int,
        comboSharePlatform: Int,
        soraSharePlatform: String,
        comboShareCallback: ShareCallback,
        text: String,
        images: List<ImageEntity>,
        title: String,
        url: String,
        urlCover: String = "",
        comboCallback: IShareModule.IShareCallback?
    ) {
        when (type) {
            1 -> {
                ShareManager.shareText(
                    SDKConfig.getInstance().activity,
                    soraSharePlatform,
                    comboShareCallback,
                    text
                )
                return
            }
            2 -> {
                // For an image share, an empty list is reported as a failure before ShareManager
                // is called. This includes the case where every Base64 image failed to convert.
                if (images.isEmpty()) {
                    comboCallback?.onShareResult(
                        ShareResult.SHARE_SHARE_FAILED,
                        "share failed | image empty",
                        "platform" to comboSharePlatform,
                        "type" to type
                    )
                    return
                }
                ShareManager.shareMultiImages(
                    SDKConfig.getInstance().activity,
                    soraSharePlatform,
                    comboShareCallback,
                    images,
                    true,
                    text,
                    title
                )
                return
            }
            3 -> {
                // With no images, firstImg is null, so the web page is shared without a picture
                // unless the cover rule below supplies one.
                val firstImg = images.getOrElse(0) { null }
                // getSharePlatform(22) is "21", so only that platform uses url_cover, and only
                // when it is a network URL; every other platform uses the first image.
                val finalImg = if (soraSharePlatform == getSharePlatform(22) && Utility.isNetworkResource(urlCover)) {
                    ImageEntity.ofUrl(urlCover)
                } else {
                    firstImg
                }
                // As with Hyperion link posts, the oversea config sends the URL through
                // LogRetentionHelper before sharing.
                val finalUrl = if (ConfigCenter.currentConfig().isOversea) {
                    LogRetentionHelper.addLrsagQueryIfMinor(url)
                } else {
                    url
                }
                ShareManager.shareWebPage(
                    SDKConfig.getInstance().activity,
                    soraSharePlatform,
                    comboShareCallback,
                    title,
                    text,
                    finalImg,
                    finalUrl
                )
                return
            }
            else -> comboCallback?.onShareResult(
                ShareResult.SHARE_SHARE_FAILED,
                "share failed | unknown type $type",
                "platform" to comboSharePlatform,
                "type" to type
            )
        }
    }

    /**
     * Entries that give no ImageEntity are left out, so the result can be shorter than the input
     * and its positions can shift. The original array index is still passed on for file naming.
     */
    private fun getShareImages(imgArr: JSONArray?): MutableList<ImageEntity> {
        val imageEntities = mutableListOf<ImageEntity>()
        if (imgArr != null) {
            for (i in 0 until imgArr.length()) {
                val imgUrl = imgArr.getString(i)
                getImageEntity(i, imgUrl)?.let {
                    imageEntities.add(it)
                }
            }
        }
        return imageEntities
    }

    /**
     * Base64 data is written to a file and wrapped with ofFile, and null is returned if the write
     * fails. Network URLs use ofUrl, and any other string is taken as a file path.
     */
    private fun getImageEntity(index: Int, imgUrl: String): ImageEntity? {
        return if (ImageUtils.isBase64Image(imgUrl)) {
            val fmt = ImageUtils.getBase64ImageFormat(imgUrl) ?: "png"
            val dest = getDefaultPath(index, fmt)
            if (Utility.convertBase64ToFile(imgUrl, dest)) {
                ImageEntity.ofFile(dest)
            } else {
                ComboLog.d("Not supported Base64 converted to storage file")
                null
            }
        } else {
            if (Utility.isNetworkResource(imgUrl)) {
                ImageEntity.ofUrl(imgUrl)
            } else {
                ImageEntity.ofFile(imgUrl)
            }
        }
    }

    private fun getShareCallback(
        platformNum: Int,
        type: Int,
        params: String,
        justCallbackSuccess: Boolean = false,
        comboCallback: IShareModule.IShareCallback?
    ): ShareHandlerCallback {
        // ShareHandlerCallback gets this handler so that it can call fallbackTrace on each result.
        return ShareHandlerCallback(
            comboCallback = comboCallback,
            handler = this,
            platformNum = platformNum,
            type = type,
            justCallbackSuccess = justCallbackSuccess
        )
    }

    /**
     * Returns an empty string when both fields are blank or the info is null. Otherwise it returns
     * only the non-blank parts. For example, stage "s" and a blank reason give " | fallback_stage:
     * s".
     */
    internal fun fallbackTrace(targetAppInfo: ShareTargetAppInfo?): String {
        val fallbackStage = targetAppInfo?.fallbackStage
        val fallbackReason = targetAppInfo?.fallbackReason
        if (fallbackStage.isNullOrBlank() && fallbackReason.isNullOrBlank()) {
            return ""
        }
        return buildString {
            if (!fallbackStage.isNullOrBlank()) {
                append(" | fallback_stage: ")
                append(fallbackStage)
            }
            if (!fallbackReason.isNullOrBlank()) {
                append(" | fallback_reason: ")
                append(fallbackReason)
            }
        }
    }

    /**
     * Some host numbers pass through as they are (1, 4–6, 9–11, 23) and others are renumbered
     * (3→"16", 7→"17", 20→"15", 22→"21", 24→"26", 26→"27", 27→"28", 28–30→"29"–"31"). Cases 2, 8
     * and 21 depend on share_config.json, which is read on every call.
     */
    private fun getSharePlatform(ownPlatform: Int): String {
        return when (ownPlatform) {
            1 -> "1"
            2 -> {
                val context = ComboApplication.getContext()
                try {
                    val configData = BufferedReader(
                        InputStreamReader(
                            context.assets.open("share_config.json"),
                            Charsets.UTF_8
                        )
                    ).use { reader ->
                        reader.readText()
                    }
                    val qqObj = JSONObject(configData).getJSONObject("QQ")
                    // getJSONObject and getBoolean throw if QQ or BypassApproval is missing, so a
                    // missing entry, like a read failure, gives "18". Only an explicit false gives
                    // "2".
                    if (qqObj.getBoolean("BypassApproval")) {
                        "18"
                    } else {
                        "2"
                    }
                } catch (e: Exception) {
                    ComboLog.d("Caught error when share", e)
                    "18"
                }
            }
            3 -> "16"
            4 -> "4"
            5 -> "5"
            6 -> "6"
            7 -> "17"
            8 -> {
                val context = ComboApplication.getContext()
                try {
                    val configData = BufferedReader(
                        InputStreamReader(
                            context.assets.open("share_config.json"),
                            Charsets.UTF_8
                        )
                    ).use { reader ->
                        reader.readText()
                    }
                    val facebookObj = JSONObject(configData).optJSONObject("Facebook")
                    // Only an explicit use_intent true gives "24". A missing entry or any read
                    // error gives "8".
                    if (facebookObj?.optBoolean("use_intent") == true) {
                        "24"
                    } else {
                        "8"
                    }
                } catch (e: Exception) {
                    "8"
                }
            }
            9 -> "9"
            10 -> "10"
            11 -> "11"
            // All five Hyperion numbers map to the same platform id, and the post kind is carried
            // by the bean from getShareBean.
            12, 13, 14, 18, 19 -> "12"
            // All four HoYoLab numbers map to "14".
            15, 16, 17, 25 -> "14"
            20 -> "15"
            21 -> {
                val context = ComboApplication.getContext()
                try {
                    val configData = BufferedReader(
                        InputStreamReader(
                            context.assets.open("share_config.json"),
                            Charsets.UTF_8
                        )
                    ).use { reader ->
                        reader.readText()
                    }
                    val douyinObj = JSONObject(configData).optJSONObject("DouYin")
                    // "20" is chosen only when DouYin exists and use_intent reads false (a missing
                    // key also reads false). A missing DouYin object or any read error gives "22".
                    if (douyinObj?.optBoolean("use_intent") == false) {
                        "20"
                    } else {
                        "22"
                    }
                } catch (e: Exception) {
                    "22"
                }
            }
            22 -> {
                "21"
            }
            23 -> {
                "23"
            }
            24 -> {
                "26"
            }
            26 -> {
                "27"
            }
            27 -> {
                "28"
            }
            28 -> "29"
            29 -> "30"
            30 -> "31"
            else -> {
                // Thrown inside doShare's try, so the caller gets the generic failure result and
                // no exception.
                throw IllegalArgumentException("Not found platform: $ownPlatform")
            }
        }
    }

    /**
     * The file name is share_pic_ followed by the current time to the second, then the index and
     * the format. For example, index 2 with "jpg" ends in "_2.jpg". Two images in one request are
     * kept apart by their index.
     */
    private fun getDefaultPath(index: Int, imageFormat: String): String {
        val fileName = "share_pic_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())}_$index.$imageFormat".also {
            ComboLog.d("fileName: $it")
        }
        // When external storage is mounted, the file goes in the activity's app-specific external
        // files directory; otherwise it goes in internal filesDir.
        val cacheDir = if (TextUtils.equals(
                Environment.getExternalStorageState(),
                Environment.MEDIA_MOUNTED
            )
        ) {
            SDKConfig.getInstance().activity.getExternalFilesDir(null)
        } else {
            SDKConfig.getInstance().activity.filesDir
        }
        return "${cacheDir?.absolutePath}/$fileName"
    }

    /**
     * Returns the host platform numbers enabled by share_config.json as a JSON array string, in
     * the order the checks run. If reading or parsing the config fails, it returns "[]".
     */
    fun usableShareChannels(): String {
        return try {
            val configData = BufferedReader(
                InputStreamReader(
                    ComboApplication.getContext().assets.open("share_config.json"),
                    Charsets.UTF_8
                )
            ).use { reader ->
                reader.readText()
            }
            val jsonObject = JSONObject(configData)
            val list = JSONArray()
            if (jsonObject.has("SinaWeibo")) {
                list.put(1)
            }
            if (jsonObject.has("QQ")) {
                list.put(2)
            }
            if (jsonObject.has("Wechat")) {
                list.put(3)
            }
            if (jsonObject.has("Twitter")) {
                list.put(4)
            }
            if (jsonObject.has("KakaoStory")) {
                list.put(5)
            }
            if (jsonObject.has("QZone")) {
                list.put(6)
            }
            if (jsonObject.has("WechatMoments")) {
                list.put(7)
            }
            // A config with both Wechat and WechatByPass lists 3 and 7 twice, because entries are
            // added without a duplicate check.
            if (jsonObject.has("WechatByPass")) {
                list.put(3)
                list.put(7)
            }
            if (jsonObject.has("Facebook")) {
                list.put(8)
            }
            if (jsonObject.has("Instagram")) {
                list.put(9)
            }
            if (jsonObject.has("WhatsApp")) {
                list.put(10)
            }
            if (jsonObject.has("FacebookMessenger")) {
                list.put(11)
            }
            // One MiHoYoMYS entry enables all five Hyperion numbers, and one HoYoLab entry below
            // enables the four HoYoLab numbers.
            if (jsonObject.has("MiHoYoMYS")) {
                list.put(12)
                list.put(13)
                list.put(14)
                list.put(18)
                list.put(19)
            }
            if (jsonObject.has("HoYoLab")) {
                list.put(15)
                list.put(16)
                list.put(17)
                list.put(25)
            }
            if (jsonObject.has("Bilibili")) {
                list.put(20)
            }
            if (jsonObject.has("DouYin")) {
                val douyinObj = jsonObject.optJSONObject("DouYin")
                // 21 is offered when use_intent reads false, or on Android 7.0 (API 24) and above.
                // 22 is offered only when use_intent reads false. So on API 24+ with use_intent
                // true, only 21 is listed, and doShare rejects 22.
                if (douyinObj?.optBoolean("use_intent") == false || Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    list.put(21)
                }
                if (douyinObj?.optBoolean("use_intent") == false) {
                    list.put(22)
                }
            }
            // These keys are checked in lower case, unlike the keys above.
            if (jsonObject.has("tiktok")) {
                list.put(23)
            }
            if (jsonObject.has("xhs")) {
                list.put(24)
            }
            if (jsonObject.has("kuaishou")) {
                // Both numbers come from the one kuaishou key, and 27 is added before 26.
                list.put(27)
                list.put(26)
            }
            if (jsonObject.has("line")) {
                list.put(28)
            }
            if (jsonObject.has("discord")) {
                list.put(29)
            }
            if (jsonObject.has("Pinterest")) {
                list.put(30)
            }
            list.toString()
        } catch (e: Exception) {
            ComboLog.d("Caught error when share", e)
            JSONArray().toString()
        }
    }

    /**
     * The same four numbers that getSharePlatform maps to "14" and getShareBean builds HoYoLab
     * beans for.
     */
    private fun isHoYoLabShare(platform: Int): Boolean {
        return platform == 17 || platform == 15 || platform == 16 || platform == 25
    }

    /**
     * The same five numbers that getSharePlatform maps to "12".
     */
    private fun isHyperionShare(platform: Int): Boolean {
        return platform == 14 || platform == 12 || platform == 13 || platform == 18 || platform == 19
    }

    private fun isWeChatShare(platform: Int): Boolean {
        return platform == 3 || platform == 7
    }

    /**
     * The holder is initialised by the JVM the first time it is accessed, which creates the single
     * instance.
     */
    private object HandlerHolder {
        val holder = ShareHandler()
    }

    companion object {
        /**
         * Declared as var, so it can be reassigned; callers reach the handler through this
         * property.
         */
        var instance: ShareHandler = HandlerHolder.holder
    }
}
