/*
 * Fans attribution events out to AppsFlyer, Meta App Events, TikTok and the Aerial reporter
 * through AerialProxy. Public report methods call the three third-party handlers themselves and
 * send Aerial a map enriched with game, account, role and install-time fields through
 * reportAttributionInner. Aerial starts only once init has read the app id from the manifest and
 * the prod config is ready. After that, domestic builds start it when onGameInitSuccess arrives
 * (whichever of the two comes second), and oversea builds start it on onLogin. Logout in oversea
 * builds stops every channel and clears the init flag, so the next login builds a fresh Aerial
 * config.
 */
package com.landaren.combo.attribution

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import com.appsflyer.AppsFlyerLib
import com.torvinor.framework.utils.ComboLog
import com.torvinor.framework.utils.InstallTimeUtils
import com.torvinor.module.platform.data.SDKData
import com.torvinor.openapi.ComboApplication
import com.landaRen.support.utils.GsonUtils
import com.landaren.aerial.core.AerialConfig
import com.landaren.aerial.core.SDKParam
import com.landaren.aerial.core.api.IAerialEventListener
import com.landaren.aerial.core.api.IExtraParamProvider
import com.landaren.aerial.core.bean.InternalReportEvent
import com.landaren.combo.attribution.appsFlyer.AppsFlyerHandler
import com.landaren.combo.attribution.appsFlyer.AppsFlyerSilentPushReporter
import com.landaren.combo.attribution.appsFlyer.constant.InternalAppsFlyerEvent
import com.landaren.combo.attribution.appsFlyer.utils.AppsFlyerLogUtil
import com.landaren.combo.attribution.meta.MetaAppEventsHandler
import com.landaren.combo.attribution.tiktok.TikTokHandler
import com.landaren.combo.attribution.tiktok.constant.InternalTikTokEvent
import com.landaren.combo.attribution.util.AerialProxy
import com.landaren.combo.base.IComboDispatcher
import com.landaren.combo.config.ComboProdConfig
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.devicefingerprint.DeviceFPProxy
import com.landaren.combo.framework.ComboInternal
import com.landaren.combo.framework.DefaultInvokeCallback
import com.landaren.combo.framework.LaunchTrace
import com.landaren.combo.info.SDKInfo
import com.landaren.combo.interf.IAttributionModuleInternal
import com.landaren.combo.trace.H5LogProxy
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

object AttributionModule : IAttributionModuleInternal {

    /**
     * Manifest meta-data key that prepareConfig reads to fill appId; a missing or empty value
     * leaves appId empty.
     */
    const val ATTR_APP_ID = "aerial_app_id"

    const val HO_YO_LINK_LAUNCH_URI = "launch_app_uri"

    /**
     * Function names below are matched by Dispatcher.invoke to route bridge calls.
     */
    const val FUNC_REPORT_ATTRIBUTION = "report_event"

    const val FUNC_SET_CPS_INFO = "set_cps_info"

    const val FUNC_REGISTER_KIBANA_REPORTER = "register_kibana_reporter"

    const val EVENT_NAME = "event_name"

    const val EVENT_DETAIL = "event_detail"

    /**
     * Key used both in the maps sent to Aerial and by the install-time provider handed to Aerial
     * at init.
     */
    const val INSTALL_TIME = "install_time"

    const val FIREBASE_APP_INSTANCE_ID_KEY = "combo-firebase-instance-id"

    /**
     * Filled by prepareConfig and passed to Aerial as SDKParam when realInit builds its config.
     */
    private var appId = ""

    private var appKey = ""

    private var appSecret = ""

    /**
     * Set by setEnvironment to one of sand, prev, dev or prod, and copied into the AppsFlyer and
     * TikTok handlers there.
     */
    private var env = ""

    /**
     * Starts as "cn" and is rewritten by setEnvironment to "os" or "cn" from the current config's
     * oversea flag.
     */
    private var area = "cn"

    /**
     * Invoked at the end of each realInit that actually initializes Aerial, so it runs again after
     * a logout and relogin.
     */
    private var onAttributionInit: (() -> Unit)? = null

    /**
     * Starts at 0 and the config-ready callback sets it to 1; init paths need a value above 0,
     * while report paths drop events only when it is negative, so reports made while it is 0 still
     * reach Aerial.
     */
    private val enable = AtomicInteger(0)

    /**
     * Only the non-oversea branch of onGameInitSuccess sets this; the config-ready callback checks
     * it so that the later of the two events starts Aerial.
     */
    private val isGameInit = AtomicBoolean(false)

    /**
     * Guards realInit so Aerial is initialized once per enable cycle; disableAerial resets it.
     */
    private val isInitAerial = AtomicBoolean(false)

    /**
     * True until the first report reaches Aerial, which is then wrapped in the ATTR_FIRST_TIME
     * performance action.
     */
    private var isFirstReport = AtomicBoolean(true)

    /**
     * cps收集接口上报参数
     */
    var cps: String = ""

    /**
     * Kept so realInit can replay it to Aerial and the cps provider can answer it after init.
     */
    var registerCps: String = ""
        private set

    /**
     * A null or empty argument leaves that value untouched, so callers can update only one of the
     * two. Values are stored even when Aerial is absent and are pushed again by realInit.
     */
    override fun setCpsInfo(registerCps: String?, cps: String?) {
        if (!registerCps.isNullOrEmpty()) {
            this.registerCps = registerCps
            AerialProxy.aerial?.updateProviderValue("register_cps", registerCps)
        }

        if (!cps.isNullOrEmpty()) {
            this.cps = cps
            AerialProxy.aerial?.updateProviderValue("cps", cps)
        }
    }

    /**
     * Takes a raw JSON string from the bridge. The third-party handlers get it unchanged, before
     * the enable check, so they log it even when Aerial reporting is off.
     */
    fun reportAttributionInvoke(params: String?) {
        AppsFlyerHandler.logEvent(params)
        MetaAppEventsHandler.logCustomEvent(params)
        TikTokHandler.logJson(params)

        if (enable.get() < 0) {
            return
        }

        var uid: String? = null

        // Invalid JSON leaves uid null, so the role id from SDKData is used below.
        try {
            uid = params?.let { JSONObject(it) }?.optString("uid")
        } catch (e: Exception) {

        }

        // only string values are forwarded to aerial
        val aerialParams = GsonUtils.toMaps(params)?.apply {
            // These fixed fields overwrite any same-named keys parsed from params, except uid,
            // which keeps the caller's non-empty value.
            put("gamebiz", SDKInfo.gameBiz())
            put("aid", SDKData.getInstance().userData?.openId ?: "")
            InstallTimeUtils.getInstallTimeString(ComboApplication.getContext())?.let {
                put(INSTALL_TIME, it)
            }
            if (!uid.isNullOrEmpty()) {
                put("uid", uid)
            } else {
                put("uid", SDKData.getInstance().gameData.roleId)
            }
        }?.filterValues {
            it is String
        } ?: emptyMap()
        @Suppress("UNCHECKED_CAST")
        AerialProxy.aerial?.reportAttribution(aerialParams as Map<String, String>)
    }

    /**
     * Named events from native callers. isDefault is false here, so Aerial sees isdefaultevent
     * "0", while every internal report* helper uses the default "1".
     */
    override fun reportAttribution(eventName: String, params: Map<String, String>) {
        AppsFlyerHandler.logEvent(params, eventName)
        MetaAppEventsHandler.logCustomEventName(eventName)
        TikTokHandler.logEvent(eventName, params)
        reportAttributionInner(eventName, params, false)
    }

    /**
     * Shared Aerial path for every report method. Map addition lets later entries win, so for
     * params {"uid":"7","x":"1"} the sent map keeps x but uid becomes the SDK role id, and
     * event_name always equals eventName.
     */
    private fun reportAttributionInner(
        eventName: String,
        params: Map<String, String> = emptyMap(),
        isDefault: Boolean = true
    ) {
        if (enable.get() < 0) {
            return
        }

        // Reading and clearing the flag before reporting means only the first call starts and ends
        // the ATTR_FIRST_TIME action around the Aerial send.
        val firstReport = isFirstReport.get()
        if (firstReport) {
            isFirstReport.set(false)
            ComboInternal.performanceModule()?.onActionStart("ATTR_FIRST_TIME", "LOCAL")
        }
        val data = params + mapOf(
            EVENT_NAME to eventName,
            "isdefaultevent" to if (isDefault) {
                "1"
            } else {
                "0"
            },
            "gamebiz" to SDKInfo.gameBiz(),
            "aid" to (SDKData.getInstance().userData?.openId ?: ""),
            "uid" to SDKData.getInstance().gameData.roleId
        ) + installTimeParam()
        AerialProxy.aerial?.reportAttribution(
            data
        )

        if (firstReport) {
            ComboInternal.performanceModule()?.onActionEnd("ATTR_FIRST_TIME")
        }
    }

    /**
     * Aerial gets the caller's params, but AppsFlyer receives only the account open id, and Meta
     * only the event name.
     */
    override fun reportLogin(params: Map<String, String>) {
        reportAttributionInner(InternalReportEvent.EVENT_LOGIN.eventName, params)
        AppsFlyerHandler.logEvent(
            mapOf("aid" to (SDKData.getInstance().userData?.openId ?: "")),
            InternalAppsFlyerEvent.EVENT_LOGIN.eventName
        )
        MetaAppEventsHandler.logEvent(InternalAppsFlyerEvent.EVENT_LOGIN.eventName)
        TikTokHandler.logLogin(params)
    }

    override fun reportPay(params: Map<String, String>) {
        reportAttributionInner(InternalReportEvent.EVENT_PAY_SUCCESS.eventName, params)
        // AppsFlyer, Meta and TikTok receive only the event name; the order details go to Aerial
        // alone.
        AppsFlyerHandler.logEvent(null, InternalAppsFlyerEvent.EVENT_PAY_SUCCESS.eventName)
        MetaAppEventsHandler.logEvent(InternalAppsFlyerEvent.EVENT_PAY_SUCCESS.eventName)
        TikTokHandler.logEvent(InternalTikTokEvent.EVENT_PAY_SUCCESS.eventName)
    }

    override fun reportOrder(params: Map<String, String>) {
        reportAttributionInner(InternalReportEvent.EVENT_CREATE_ORDER.eventName, params)
        AppsFlyerHandler.logEvent(null, InternalAppsFlyerEvent.EVENT_CREATE_ORDER.eventName)
        MetaAppEventsHandler.logEvent(InternalAppsFlyerEvent.EVENT_CREATE_ORDER.eventName)
        TikTokHandler.logEvent(InternalTikTokEvent.EVENT_CREATE_ORDER.eventName)
    }

    /**
     * Aerial-only event; it is used by onFCMNewToken to record a push token.
     */
    override fun reportSilentPushFull(params: Map<String, String>) {
        reportAttributionInner("event_silent_push_full", params)
    }

    override fun reportConsent(params: Map<String, String>) {
        reportAttributionInner(InternalReportEvent.EVENT_FIREBASE_CONSENT.eventName, params)
        AppsFlyerHandler.logEvent(params, InternalAppsFlyerEvent.EVENT_FIREBASE_CONSENT.eventName)
        MetaAppEventsHandler.logEvent(InternalAppsFlyerEvent.EVENT_FIREBASE_CONSENT.eventName)
        TikTokHandler.logEvent(InternalReportEvent.EVENT_FIREBASE_CONSENT.eventName)
    }

    /**
     * Both provider updates are forwarded only when AerialProxy holds an instance; otherwise the
     * value is dropped, unlike setCpsInfo, which also stores it locally.
     */
    override fun updateProviderValue(key: String, value: String) {
        AerialProxy.aerial?.updateProviderValue(key, value)
    }

    override fun updateProviderValueInWhiteList(key: String, value: String) {
        AerialProxy.aerial?.updateProviderValueInWhiteList(key, value)
    }

    /**
     * Only the latest callback is kept; it fires from realInit, so it must be set before Aerial
     * starts to be seen on the first init.
     */
    override fun setOnAttributionInit(callback: () -> Unit) {
        onAttributionInit = callback
    }

    /**
     * When AppsFlyer uninstall reporting is disabled, the token is neither registered nor logged
     * nor reported to Aerial.
     */
    override fun onFCMNewToken(token: String) {
        if (AppsFlyerSilentPushReporter.disableUninstallReport()) {
            return
        }
        AppsFlyerLogUtil.d("Appsflyer onFCMNewToken: $token")
        AppsFlyerLib.getInstance().updateServerUninstallToken(
            ComboApplication.getContext(),
            token
        )
        H5LogProxy.recordEvent(
            hashMapOf(
                "module" to "appsflyer_notify",
                "event" to "receive_new_token"
            )
        )
        // Sends the token and the receipt time in milliseconds as strings through the Aerial-only
        // silent push event.
        reportSilentPushFull(
            hashMapOf(
                "push_token_receive_time" to System.currentTimeMillis().toString(),
                "push_token" to token
            )
        )

    }

    override fun startAppsFlyer(isGDPRUser: Boolean, adGranted: Boolean) {
        AppsFlyerHandler.startAppsFlyer(isGDPRUser, adGranted)
    }

    override fun startMetaAppEvents(isGDPRUser: Boolean, adGranted: Boolean) {
        MetaAppEventsHandler.startMetaAppEvents(isGDPRUser, adGranted)
    }

    /**
     * Domestic builds ignore this, so Meta events stop here only for oversea configs.
     */
    override fun onMetaAccountLogout() {
        if (ConfigCenter.currentConfig().isOversea) {
            MetaAppEventsHandler.stopMetaAppEvents()
        }
    }

    /**
     * Restarts AppsFlyer with the new consent and forwards only adGranted to TikTok; Meta is not
     * touched here.
     */
    override fun updateAttributionConsent(isGDPRUser: Boolean, adGranted: Boolean) {
        AppsFlyerHandler.startAppsFlyer(isGDPRUser, adGranted)
        TikTokHandler.updateConsent(adGranted)
    }

    /**
     * Oversea start path for Aerial. When no ad-report module exists, consent defaults to a
     * non-GDPR user with ads granted before AppsFlyer and Meta start. realInit is called directly
     * here, without the delay used by initAerial.
     */
    override fun onLogin() {
        if (ConfigCenter.currentConfig().isOversea.not()) {
            return
        }

        if (ComboInternal.adReportInternal() == null) {
            updateAttributionConsent(false, true)
            startMetaAppEvents(false, true)
        }
        if (enable.get() > 0) {
            realInit(ComboApplication.getContext())
        }
    }


    /**
     * Stops all three third-party channels and disables Aerial. The cleared init flag lets the
     * next onLogin run realInit again.
     */
    override fun onLogout() {
        if (ConfigCenter.currentConfig().isOversea.not()) {
            return
        }
        AppsFlyerHandler.stopAppsFlyer()
        MetaAppEventsHandler.stopMetaAppEvents()
        TikTokHandler.logOut()
        disableAerial()
    }

    /**
     * Must run before any Aerial start: it registers the referrer callback, loads appId from the
     * manifest and sets up the config-ready hook that sets enable.
     */
    override fun init(context: Application) {
        AppsFlyerHandler.initAppsFlyer(context)
        TikTokHandler.prepare(context)
        MetaAppEventsHandler.initMeta(context)
        AerialProxy.aerial?.setH5LogReporter {
            H5LogProxy.recordEvent(it)
        }
        // Each referrer result string is reported as a matching event to Aerial and all three
        // third-party channels; an unknown string, for example an empty one, falls to the OTHER
        // event.
        AerialProxy.aerial?.trackAttribution { referrer, _ ->
            when (referrer) {
                "referrer_is_null" -> {
                    reportAttributionInner(InternalReportEvent.EVENT_REFERRER_IS_NULL.eventName)
                    AppsFlyerHandler.logEvent(
                        null,
                        InternalAppsFlyerEvent.EVENT_REFERRER_IS_NULL.eventName
                    )
                    MetaAppEventsHandler.logEvent(InternalAppsFlyerEvent.EVENT_REFERRER_IS_NULL.eventName)
                    TikTokHandler.logEvent(InternalTikTokEvent.EVENT_REFERRER_IS_NULL.eventName)
                }
                "referrer_is_miss" -> {
                    reportAttributionInner(InternalReportEvent.EVENT_REFERRER_IS_MISS.eventName)
                    AppsFlyerHandler.logEvent(
                        null,
                        InternalAppsFlyerEvent.EVENT_REFERRER_IS_MISS.eventName
                    )
                    MetaAppEventsHandler.logEvent(InternalAppsFlyerEvent.EVENT_REFERRER_IS_MISS.eventName)
                    TikTokHandler.logEvent(InternalTikTokEvent.EVENT_REFERRER_IS_MISS.eventName)
                }
                "referrer_is_original" -> {
                    reportAttributionInner(InternalReportEvent.EVENT_REFERRER_IS_ORIGINAL.eventName)
                    AppsFlyerHandler.logEvent(
                        null,
                        InternalAppsFlyerEvent.EVENT_REFERRER_IS_ORIGINAL.eventName
                    )
                    MetaAppEventsHandler.logEvent(InternalAppsFlyerEvent.EVENT_REFERRER_IS_ORIGINAL.eventName)
                    TikTokHandler.logEvent(InternalTikTokEvent.EVENT_REFERRER_IS_ORIGINAL.eventName)
                }
                "referrer_is_organic" -> {
                    reportAttributionInner(InternalReportEvent.EVENT_REFERRER_IS_ORGANIC.eventName)
                    AppsFlyerHandler.logEvent(
                        null,
                        InternalAppsFlyerEvent.EVENT_REFERRER_IS_ORGANIC.eventName
                    )
                    MetaAppEventsHandler.logEvent(InternalAppsFlyerEvent.EVENT_REFERRER_IS_ORGANIC.eventName)
                    TikTokHandler.logEvent(InternalTikTokEvent.EVENT_REFERRER_IS_ORGANIC.eventName)
                }
                "referrer_is_fb4a_adset_duplicate" -> {
                    reportAttributionInner(InternalReportEvent.EVENT_REFERRER_IS_FB4A_ADSET_DUPLICATE.eventName)
                    AppsFlyerHandler.logEvent(
                        null,
                        InternalAppsFlyerEvent.EVENT_REFERRER_IS_FB4A_ADSET_DUPLICATE.eventName
                    )
                    MetaAppEventsHandler.logEvent(InternalAppsFlyerEvent.EVENT_REFERRER_IS_FB4A_ADSET_DUPLICATE.eventName)
                    TikTokHandler.logEvent(InternalTikTokEvent.EVENT_REFERRER_IS_FB4A_ADSET_DUPLICATE.eventName)
                }
                "video_ad" -> {
                    reportAttributionInner(InternalReportEvent.EVENT_REFERRER_IS_VIDEO_AD.eventName)
                    AppsFlyerHandler.logEvent(
                        null,
                        InternalAppsFlyerEvent.EVENT_REFERRER_IS_VIDEO_AD.eventName
                    )
                    MetaAppEventsHandler.logEvent(InternalAppsFlyerEvent.EVENT_REFERRER_IS_VIDEO_AD.eventName)
                    TikTokHandler.logEvent(InternalTikTokEvent.EVENT_REFERRER_IS_VIDEO_AD.eventName)
                }
                else -> {
                    reportAttributionInner(InternalReportEvent.EVENT_REFERRER_IS_OTHER.eventName)
                    AppsFlyerHandler.logEvent(
                        null,
                        InternalAppsFlyerEvent.EVENT_REFERRER_IS_OTHER.eventName
                    )
                    MetaAppEventsHandler.logEvent(InternalAppsFlyerEvent.EVENT_REFERRER_IS_OTHER.eventName)
                    TikTokHandler.logEvent(InternalTikTokEvent.EVENT_REFERRER_IS_OTHER.eventName)
                }
            }
        }
        // Runs before the config callback is registered, so appId is already set when that
        // callback starts Aerial.
        prepareConfig(context)
        ConfigCenter.prodConfig().registerConfigReadyCallback(
            object : ComboProdConfig.IConfigReadyCallback {
                // Marks attribution as enabled and, if the game already finished init, schedules
                // Aerial start; otherwise onGameInitSuccess does it later.
                override fun onConfigReady() {
                    enable.set(1)
                    if (isGameInit.get()) {
                        initAerial(context)
                    }
                }
            }
        )
    }

    /**
     * Delays the real init on the main looper, using the OAID module's expire time when that
     * module exists and 3000 ms otherwise.
     */
    fun initAerial(context: Context) {
        val readHoYoLinkTimeout = 3000L
        Handler(Looper.getMainLooper()).postDelayed({
            realInit(context)
        }, ComboInternal.oaidInternal()?.oaidExpireTime ?: readHoYoLinkTimeout)
    }

    private fun realInit(context: Context) {
        // Reading and setting the flag here means a second call before disableAerial does nothing.
        if (!isInitAerial.get()) {
            ComboInternal.performanceModule()?.onActionStart("ATTR_INIT", "NET")
            isInitAerial.set(true)
            // Each provider answers only its own keys and returns the supplied default for
            // anything else, so they can sit together in one list.
            val provider = object : IExtraParamProvider {
                override fun getExtraParam(param: String, defaultValue: String) = when (param) {
                    "cps" -> cps
                    "register_cps" -> registerCps
                    else -> defaultValue
                }
            }
            // The launch trace id is read at each request, so a later trace id is still served,
            // while setLaunchTraceId below fixes the value known at build time.
            val launchTraceProvider = object : IExtraParamProvider {
                override fun getExtraParam(param: String, defaultValue: String) =
                    if (param == "launch_trace_id") LaunchTrace.getLaunchTraceId() ?: defaultValue else defaultValue
            }
            val installTimeProvider = object : IExtraParamProvider {
                override fun getExtraParam(param: String, defaultValue: String) =
                    if (param == INSTALL_TIME) InstallTimeUtils.getInstallTimeString(context) ?: defaultValue else defaultValue
            }
            val config = AerialConfig.Builder(
                context, mutableListOf(provider, launchTraceProvider, installTimeProvider),
                SDKParam(appId)
            ).setLaunchTraceId(LaunchTrace.getLaunchTraceId())
                .setArea(area)
                .setEnv(env)
                .setLogLevel(3)
                .registerListener(object : IAerialEventListener {
                    override fun onInitSuccess() {
                        ComboInternal.performanceModule()?.onActionEnd("ATTR_INIT")
                        ComboLog.d("Aerial Init Success!")
                    }

                    override fun onError(errorCode: Int, errorMessage: String) {
                        ComboLog.e("Aerial error code is $errorCode message: $errorMessage")
                    }
                })
                .build()
            // With no Aerial instance in the proxy, init, the fingerprint forwarding and the value
            // replays below are skipped, but the flag stays set and onAttributionInit still runs.
            AerialProxy.aerial?.init(config)
            DeviceFPProxy.getInstance()?.registerFingerprintChangeListener {
                AerialProxy.aerial?.postFingerprintUpdate()
            }
            // Replays cps values set before init so Aerial gets them even though setCpsInfo ran
            // while it was not ready.
            if (cps.isNotEmpty()) {
                AerialProxy.aerial?.updateProviderValue("cps", cps)
            }
            if (registerCps.isNotEmpty()) {
                AerialProxy.aerial?.updateProviderValue("register_cps", registerCps)
            }
            onAttributionInit?.invoke()
        }
    }

    /**
     * Clearing the flag after disabling lets realInit build and apply a new config on the next
     * start.
     */
    private fun disableAerial() {
        AerialProxy.aerial?.disable()
        isInitAerial.set(false)
    }

    /**
     * Any exception while reading the package meta-data is logged and leaves appId unchanged.
     */
    private fun prepareConfig(context: Context) {
        try {
            val appInfo = context.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA
            )
            val appId = appInfo.metaData.getString(ATTR_APP_ID)
            if (appId.isNullOrEmpty()) {
                ComboLog.d("aerial app id is empty!")
                return
            }
            this.appId = appId
        } catch (e: Exception) {
            ComboLog.w(e)
        }
    }

    override fun onGameInitStart() {
        // ignore
    }

    /**
     * Domestic start path: oversea configs return at once and rely on onLogin. Here isGameInit is
     * set first so the config-ready callback can start Aerial if config arrives later.
     */
    override fun onGameInitSuccess() {
        if (ConfigCenter.currentConfig().isOversea) {
            return
        }

        isGameInit.set(true)
        if (enable.get() > 0) {
            initAerial(ComboApplication.getContext())
        }
    }

    /**
     * TikTok gets the user id and region, and the TikTok call is wrapped in runCatching so its
     * failure cannot stop this method after the other channels have logged.
     */
    override fun onGameEnter(userId: String, region: String) {
        reportAttributionInner(InternalReportEvent.EVENT_SERVER_ENTRY.eventName)
        AppsFlyerHandler.logEvent(null, InternalAppsFlyerEvent.EVENT_SERVER_ENTRY.eventName)
        MetaAppEventsHandler.logEvent(InternalAppsFlyerEvent.EVENT_SERVER_ENTRY.eventName)
        kotlin.runCatching {
            TikTokHandler.logEvent(
                InternalReportEvent.EVENT_SERVER_ENTRY.eventName,
                mapOf("uid" to userId, "region" to region)
            )
        }
    }

    override fun onGameExit() {
        // ignore
    }

    override fun onGameReconnection() {
        // ignore
    }

    override fun setLanguage(lang: String) {

    }

    /**
     * For example, env 4 gives "prev" and env 2 gives "prod". The value is stored for the next
     * Aerial config and passed on to AppsFlyer and TikTok right away.
     */
    override fun setEnvironment(env: Int) {
        // combo environment codes mapped to aerial environments
        this.env = when (env) {
            1, 3 -> {
                "sand"
            }
            4, 5 -> {
                "prev"
            }
            6, 7 -> {
                "dev"
            }
            else -> "prod"
        }
        area = if (ConfigCenter.currentConfig().isOversea) {
            "os"
        } else {
            "cn"
        }
        AppsFlyerHandler.setEnv(this.env)
        TikTokHandler.env = this.env
    }

    /**
     * Works only for cloud-game sessions: it returns early without device info or without the
     * attribution module. Each null device field is skipped rather than sent.
     */
    override fun setDouyinAttributionParams() {
        val thirdPartyCloudGameDeviceInfo = SDKInfo.getCloudGameDeviceInfo() ?: return
        val attributionInternalModule = ComboInternal.attributionInternal() ?: return

        attributionInternalModule.updateProviderValue(
            "channel_subid",
            SDKInfo.subChannelId().toString()
        )
        thirdPartyCloudGameDeviceInfo.res?.let {
            attributionInternalModule.updateProviderValueInWhiteList(
                "resolution",
                it
            )
        }
        thirdPartyCloudGameDeviceInfo.did?.let {
            attributionInternalModule.updateProviderValueInWhiteList(
                "deviceid",
                it
            )
        }
        thirdPartyCloudGameDeviceInfo.ua?.let {
            attributionInternalModule.updateProviderValueInWhiteList(
                "ua",
                it
            )
        }
        // client type 28 is the Android cloud game client
        if (SDKInfo.getClientType() == 28) {
            attributionInternalModule.updateProviderValueInWhiteList(
                "os",
                "Android"
            )
            thirdPartyCloudGameDeviceInfo.androidId?.let {
                attributionInternalModule.updateProviderValueInWhiteList(
                    "androidid",
                    it
                )
            }
            thirdPartyCloudGameDeviceInfo.oaid?.let {
                attributionInternalModule.updateProviderValueInWhiteList(
                    "oaid",
                    it
                )
            }
        } else {
            // Non-Android clients get os "iOS" and have androidid and oaid cleared to empty
            // strings, so values set earlier are overwritten.
            attributionInternalModule.updateProviderValueInWhiteList(
                "os",
                "iOS"
            )
            attributionInternalModule.updateProviderValueInWhiteList(
                "androidid",
                ""
            )
            attributionInternalModule.updateProviderValueInWhiteList(
                "oaid",
                ""
            )
            thirdPartyCloudGameDeviceInfo.idfa?.let {
                attributionInternalModule.updateProviderValueInWhiteList(
                    "idfa_douyin",
                    it
                )
            }
        }
    }

    /**
     * Returns an empty map when the install time is unknown, so the key is simply absent from the
     * merged report.
     */
    private fun installTimeParam(): Map<String, String> {
        val installTime =
            InstallTimeUtils.getInstallTimeString(ComboApplication.getContext()) ?: return emptyMap()
        return mapOf(
            INSTALL_TIME to installTime
        )
    }

    /**
     * Routes string-named bridge calls to this module; unknown names receive code -10 through the
     * callback, but only when a valid non-negative callback index was given.
     */
    object Dispatcher : IComboDispatcher {
        override fun invoke(functionName: String, params: String?, index: Int) {
            when (functionName) {
                FUNC_REPORT_ATTRIBUTION -> reportAttributionInvoke(params)
                FUNC_SET_CPS_INFO -> {
                    // Null or invalid JSON becomes an empty object; optString then yields empty
                    // strings, which setCpsInfo ignores, so nothing changes.
                    val json = try {
                        JSONObject(params ?: "")
                    } catch (e: Exception) {
                        JSONObject()
                    }
                    setCpsInfo(json.optString("register_cps"), json.optString("cps"))
                }
                else -> {
                    if (index >= 0) {
                        DefaultInvokeCallback(index, "", "").callback(
                            -10,
                            "no such method: $functionName found in combo."
                        )
                    }
                }
            }
        }

        /**
         * No function is served on this synchronous path; every name gets the same -10 JSON error
         * naming this dispatcher class.
         */
        override fun invokeReturn(functionName: String, params: String?): String =
            "{\"ret\":\"-10\",\"msg\":\"no such method: $functionName found in ${this.javaClass.name}\"}"
    }
}
