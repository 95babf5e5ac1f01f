/*
 * Gates the TikTok Business SDK behind region, process, a local config, a box-config result and ad
 * consent, then forwards attribution events to it. prepare stores the context and config and sets
 * state to WAITING_FOR_CONSENT or DISABLED. updateConsent or the box-config callback then calls
 * initialize, whose success callback moves state to STARTED and flushes the queue. logEvent,
 * logJson, logLogin and identify all pass through submit, which drops, queues or sends each event
 * depending on login and state. The state, the event queue and the consent and retry flags are
 * changed inside mainScope coroutines. Every method first checks m__m and, when isRedirect(index)
 * is true, hands its arguments to invocationDispatch instead of running its own body.
 */
package com.landaren.combo.attribution.tiktok

import android.app.ActivityManager
import android.app.Application
import android.os.Build
import android.os.Process
import com.torvinor.framework.utils.ComboLog
import com.torvinor.module.platform.data.SDKData
import com.landaren.combo.attribution.AttributionModule
import com.landaren.combo.attribution.tiktok.combo.box.TikTokBoxConfigHandler
import com.landaren.combo.attribution.tiktok.combo.config.TikTokComboConfigHandler
import com.landaren.combo.attribution.tiktok.constant.InternalTikTokEvent
import com.landaren.combo.attribution.tiktok.constant.TikTokConstant
import com.landaren.combo.attribution.tiktok.utils.TikTokLogUtil
import com.landaren.combo.config.ConfigCenter
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.landaren.platform.utilities.PreferenceUtils
import com.tiktok.TikTokBusinessSdk
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

object TikTokHandler {

    /**
     * When non-null, each member asks isRedirect with its own fixed index (0 to 19). A true answer
     * replaces the member's body with the result of invocationDispatch.
     */
    @JvmField
    var m__m: RuntimeDirector? = null

    const val TAG = "TikTokHandler"

    /**
     * submit queues events in NOT_CONFIGURED, WAITING_FOR_CONSENT, INITIALIZING and FAILED, and
     * sends them only in STARTED. DISABLED and LOGGED_OUT fall into submit's else branch and drop
     * events.
     */
    enum class State {
        NOT_CONFIGURED,
        DISABLED,
        WAITING_FOR_CONSENT,
        INITIALIZING,
        STARTED,
        LOGGED_OUT,
        FAILED,
    }

    /**
     * With Dispatchers.Main.immediate, a launch made from the main thread starts without a
     * re-post. SupervisorJob keeps a failed child from cancelling the scope, so later onMain calls
     * still run.
     */
    private val mainScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Unbounded FIFO of events submitted before STARTED. The init success callback drains it, and
     * consent denial, disable and logOut clear it.
     */
    private val cachedEvents = ArrayDeque<CachedTikTokEvent>()

    internal var state: State = State.NOT_CONFIGURED
        get() {
            m__m?.let { runtimeDirector ->
                if (runtimeDirector.isRedirect(0)) {
                    return runtimeDirector.invocationDispatch(0, this, *ArrayHelper.EMPTY) as State
                }
            }
            return field
        }
        private set

    /**
     * Only the value "dev" changes anything, turning on debug logging, debug mode and the debug
     * flush interval. It is read when initialize runs, so setting it after initialization has no
     * effect.
     */
    var env: String = ""
        get() {
            m__m?.let { runtimeDirector ->
                if (runtimeDirector.isRedirect(1)) {
                    return runtimeDirector.invocationDispatch(1, this, *ArrayHelper.EMPTY) as String
                }
            }
            return field
        }
        set(value) {
            m__m?.let { runtimeDirector ->
                if (runtimeDirector.isRedirect(2)) {
                    runtimeDirector.invocationDispatch(2, this, value)
                    return
                }
            }
            field = value
        }

    private var config: TikTokComboConfigHandler.Config? = null
    private var context: Application? = null
    /**
     * Remembered on its own so that consent granted before the box-config result arrives can still
     * trigger initialize from the ENABLED branch.
     */
    private var consentGranted = false
    /**
     * Allows exactly one retry after a FAILED initialization. initialize sets it when starting
     * from FAILED, and nothing resets it.
     */
    private var retryAttempted = false

    /**
     * 绑定到 SDK 宿主 [Application]，但仅在海外站且主进程中才真正启动 TikTok SDK。
     */
    fun prepare(application: Application) {
        m__m?.let { runtimeDirector ->
            if (runtimeDirector.isRedirect(3)) {
                runtimeDirector.invocationDispatch(3, this, application)
                return
            }
        }
        // The checks run in order and each one disables and stops: not overseas, not the main
        // process, then no local config. The context is stored only after the first two checks
        // pass.
        onMain("prepare") {
            TikTokLogUtil.info("prepare")
            if (ConfigCenter.currentConfig().isOversea.not()) {
                disable("not_oversea")
                return@onMain
            }
            if (!isMainProcess(application)) {
                disable("not_main_process")
                return@onMain
            }

            context = application
            val localConfig = TikTokComboConfigHandler.read(application)
            if (localConfig == null) {
                disable("static_disabled")
                return@onMain
            }

            config = localConfig
            // Read before the box-config request. It is true until saveActive has stored a value
            // after a successful initialization.
            val firstActive = isFirstActive()
            // The result is re-posted through onMain, so state changes made from the callback stay
            // on the main scope whichever thread delivers it.
            TikTokBoxConfigHandler.analyze(isFirst = firstActive) { result ->
                onMain("box_config") {
                    when (result) {
                        TikTokBoxConfigHandler.Result.ENABLED -> {
                            state = State.WAITING_FOR_CONSENT
                            TikTokLogUtil.info(
                                stage = "waiting_for_consent",
                                ext = mapOf("isFirst" to flag(firstActive)),
                            )
                            // Handles consent that arrived earlier. Otherwise initialization waits
                            // for a later updateConsent(true).
                            if (consentGranted) {
                                initialize()
                            }
                        }

                        TikTokBoxConfigHandler.Result.DISABLED -> disable("disabled")
                        TikTokBoxConfigHandler.Result.BLACKLISTED -> disable("blacklisted")
                        TikTokBoxConfigHandler.Result.MISSING -> disable("box_config_load_local_failed")
                        else -> Unit
                    }
                }
            }
        }
    }

    /**
     * 更新 TikTok 的 AD consent。只有授予 AD consent 时才允许初始化。
     */
    fun updateConsent(adGranted: Boolean) {
        m__m?.let { runtimeDirector ->
            if (runtimeDirector.isRedirect(4)) {
                runtimeDirector.invocationDispatch(4, this, adGranted)
                return
            }
        }
        onMain("update_consent") {
            ComboLog.i("$TAG# TikTok# updateConsent adGranted:$adGranted")
            consentGranted = adGranted
            // Denial clears the queue but moves only STARTED or INITIALIZING to DISABLED. A denial
            // during INITIALIZING makes the pending init callbacks see a non-INITIALIZING state
            // and ignore the result. WAITING_FOR_CONSENT is left as is, so a later grant still
            // initializes.
            if (!consentGranted) {
                cachedEvents.clear()
                if (state == State.STARTED || state == State.INITIALIZING) {
                    state = State.DISABLED
                }
                TikTokLogUtil.info("consent_denied")
                return@onMain
            }
            // Example: a first failure leaves FAILED with retryAttempted false, so a grant
            // retries. A second failure stays FAILED, and further grants do nothing.
            if (state == State.WAITING_FOR_CONSENT || (state == State.FAILED && !retryAttempted)) {
                initialize()
            }
        }
    }

    /**
     * 以 JSON 记录事件，事件名的 key 固定为 `event_name`。
     */
    fun logJson(params: String?) {
        m__m?.let { runtimeDirector ->
            if (runtimeDirector.isRedirect(5)) {
                runtimeDirector.invocationDispatch(5, this, params)
                return
            }
        }
        // Null becomes an empty string, which fails to parse. Any parse error is logged, and the
        // call returns without sending.
        val json = runCatching { JSONObject(params.orEmpty()) }
            .onFailure { TikTokLogUtil.error("log_json_parse_failed", it.message) }
            .getOrNull()
            ?: return

        safelyRun("log_json") {
            // Keeps only string-valued entries, including the event-name entry itself. For
            // example, {"event_name":"pay","level":3,"from":"shop"} yields event_name and from,
            // and level is dropped. A missing name key gives optString's empty-string default as
            // the event name.
            val map = buildMap<String, String> {
                json.keys().forEach { key ->
                    val value = json.opt(key)
                    if (value is String) {
                        put(key, json.optString(key))
                    }
                }
            }
            logEvent(json.optString(AttributionModule.EVENT_NAME), map)
        }
    }

    /**
     * 用于记录自定义事件。
     */
    fun logEvent(eventName: String, params: Map<String, String> = emptyMap()) {
        m__m?.let { runtimeDirector ->
            if (runtimeDirector.isRedirect(6)) {
                runtimeDirector.invocationDispatch(6, this, eventName, params)
                return
            }
        }
        // Runs on the caller's thread up to submit, which then moves the queue-or-send decision
        // onto the main scope.
        safelyRun("log_event") {
            submit(CachedTikTokEvent(type = CachedTikTokEvent.Type.EVENT, eventName = eventName, params = params))
        }
    }

    /**
     * 登录成功后调用，内部统一映射成 TikTok Login。
     */
    fun logLogin(params: Map<String, String>) {
        m__m?.let { runtimeDirector ->
            if (runtimeDirector.isRedirect(7)) {
                runtimeDirector.invocationDispatch(7, this, params)
                return
            }
        }
        onMain("log_login") {
            ComboLog.i("logLogin state:$state, openId:${SDKData.getInstance().userData?.openId}")
            // A logged-out handler resumes sending on login without re-running initialize.
            if (state == State.LOGGED_OUT) {
                state = State.STARTED
            }
            // The identify is submitted before the login event, so the IDENTIFY entry precedes
            // LOGIN in the queue or in sending. A missing openId becomes blank, and identify
            // ignores it.
            identify(SDKData.getInstance().userData?.openId.orEmpty())
            submit(CachedTikTokEvent(type = CachedTikTokEvent.Type.LOGIN, params = params))
        }
    }

    /**
     * 用于设置 TikTok external id。
     */
    fun identify(externalId: String) {
        m__m?.let { runtimeDirector ->
            if (runtimeDirector.isRedirect(8)) {
                runtimeDirector.invocationDispatch(8, this, externalId)
                return
            }
        }
        safelyRun("identify") {
            if (externalId.isBlank()) {
                return@safelyRun
            }
            submit(
                CachedTikTokEvent(
                    type = CachedTikTokEvent.Type.IDENTIFY,
                    params = mapOf("externalId" to externalId),
                ),
            )
        }
    }

    /**
     * 登出：清空缓存事件并调用 TikTok SDK 登出。
     */
    fun logOut(): Job {
        // Returns the Job so a caller can wait until the queue is cleared, state is LOGGED_OUT and
        // the SDK logout has been called.
        m__m?.let { runtimeDirector ->
            if (runtimeDirector.isRedirect(9)) {
                return runtimeDirector.invocationDispatch(9, this, *ArrayHelper.EMPTY) as Job
            }
        }
        return mainScope.launch {
            safelyRun("logOut") {
                ComboLog.i("logOut state:$state")
                cachedEvents.clear()
                // The state becomes LOGGED_OUT from any earlier state, including DISABLED. Later
                // events are dropped until logLogin.
                state = State.LOGGED_OUT
                TikTokBusinessSdk.logout()
            }
        }
    }

    private fun initialize() {
        m__m?.let { runtimeDirector ->
            if (runtimeDirector.isRedirect(10)) {
                runtimeDirector.invocationDispatch(10, this, *ArrayHelper.EMPTY)
                return
            }
        }
        ComboLog.i("$TAG# initialize config is null:${config == null}, context is null:${context == null}, state:$state ")
        // Returns without logging a failure if prepare has not yet stored a config and context.
        val currentConfig = config ?: return
        val app = context ?: return
        // Guards against starting twice and against starting without consent, because
        // updateConsent and the box-config callback can both reach here.
        if (state == State.INITIALIZING || state == State.STARTED || !consentGranted) {
            return
        }
        if (state == State.FAILED) {
            retryAttempted = true
        }
        // Set before calling the SDK so that events submitted meanwhile are queued. Both callbacks
        // act only while the state is still INITIALIZING.
        state = State.INITIALIZING

        runCatching {
            ComboLog.i("$TAG# initialize env:$env")
            val isTestEnv = env == "dev"
            val ttConfig = TikTokBusinessSdk.TTConfig(app, currentConfig.appSecret)
                .setAppId(currentConfig.androidAppId)
                .setTTAppId(currentConfig.appId)
                .setLogLevel(
                    if (isTestEnv) {
                        TikTokBusinessSdk.LogLevel.DEBUG
                    } else {
                        TikTokBusinessSdk.LogLevel.INFO
                    },
                )
            if (isTestEnv) {
                ttConfig.openDebugMode()
                ttConfig.setFlushTimeInterval(TikTokConstant.DEBUG_FLUSH_TIME)
            }
            TikTokBusinessSdk.initializeSdk(
                ttConfig,
                object : TikTokBusinessSdk.TTInitCallback {
                    override fun success() {
                        onMain("init_success") {
                            // A consent denial or logOut during initialization has changed the
                            // state, so a late success is ignored and the queue is not flushed.
                            if (state != State.INITIALIZING) {
                                return@onMain
                            }
                            state = State.STARTED
                            // Marks activation so that later prepare calls pass isFirst as false
                            // to the box-config analysis.
                            saveActive()
                            TikTokLogUtil.info("tiktok_init_success")
                            // Drains in submission order. send catches and logs each failure, so a
                            // failed event is lost rather than re-queued.
                            while (cachedEvents.isNotEmpty()) {
                                send(cachedEvents.removeFirst())
                            }
                        }
                    }

                    override fun fail(code: Int, msg: String?) {
                        onMain("init_failed") {
                            if (state != State.INITIALIZING) {
                                return@onMain
                            }
                            state = State.FAILED
                            TikTokLogUtil.error("tiktok_init_failed", "code=$code ${msg.orEmpty()}")
                        }
                    }
                },
            )
        }.onFailure {
            // Covers exceptions thrown synchronously while building TTConfig or calling
            // initializeSdk. These leave FAILED, and updateConsent may retry once.
            state = State.FAILED
            TikTokLogUtil.error("tiktok_init_failed", it.message)
        }
    }

    private fun submit(event: CachedTikTokEvent) {
        m__m?.let { runtimeDirector ->
            if (runtimeDirector.isRedirect(11)) {
                runtimeDirector.invocationDispatch(11, this, event)
                return
            }
        }
        onMain("submit") {
            // Events submitted without user data are dropped rather than queued, so anything
            // logged before login never reaches TikTok.
            val isLogin = SDKData.getInstance().userData != null
            ComboLog.i("$TAG# submit state:$state, isLogin:$isLogin, event:${event.log()}")
            if (!isLogin) {
                ComboLog.w("$TAG# submit failed!! reason is not login, event:${event.type.name}")
                return@onMain
            }
            when (state) {
                // NOT_CONFIGURED queues too, so events logged before prepare finishes are kept for
                // a later successful start.
                State.NOT_CONFIGURED,
                State.WAITING_FOR_CONSENT,
                State.INITIALIZING,
                State.FAILED,
                -> cachedEvents.addLast(event)

                State.STARTED -> send(event)
                else -> Unit
            }
        }
    }

    /**
     * Returns the Result for callers that want it. Each caller shown here ignores it and relies on
     * the error log.
     */
    private fun send(event: CachedTikTokEvent): Result<Unit> {
        m__m?.let { runtimeDirector ->
            if (runtimeDirector.isRedirect(12)) {
                @Suppress("UNCHECKED_CAST")
                return runtimeDirector.invocationDispatch(12, this, event) as Result<Unit>
            }
        }

        return runCatching {
            ComboLog.i("$TAG# send event:${event.log()}")
            when (event.type) {
                CachedTikTokEvent.Type.EVENT -> {
                    TikTokBusinessSdk.trackTTEvent(
                        TikTokEventMapper.custom(
                            eventName = event.eventName,
                            params = event.params,
                        ),
                    )
                }

                CachedTikTokEvent.Type.IDENTIFY -> {
                    // getValue throws when the key is missing, and runCatching turns that into a
                    // logged failure. identify always supplies the key.
                    TikTokBusinessSdk.identify(event.params.getValue("externalId"), null, null, null)
                }

                CachedTikTokEvent.Type.LOGIN -> {
                    TikTokBusinessSdk.trackTTEvent(
                        TikTokEventMapper.custom(
                            eventName = InternalTikTokEvent.EVENT_LOGIN.eventName,
                            params = event.params,
                        ),
                    )
                }
            }
        }.onFailure {
            TikTokLogUtil.error("event_failed", it.message)
        }
    }

    private fun disable(reason: String) {
        m__m?.let { runtimeDirector ->
            if (runtimeDirector.isRedirect(13)) {
                runtimeDirector.invocationDispatch(13, this, reason)
                return
            }
        }
        // The state becomes DISABLED from any earlier state. A later updateConsent(true) then
        // finds neither WAITING_FOR_CONSENT nor FAILED and does not initialize.
        state = State.DISABLED
        cachedEvents.clear()
        TikTokLogUtil.info(reason)
    }

    private fun isFirstActive(): Boolean {
        m__m?.let { runtimeDirector ->
            if (runtimeDirector.isRedirect(14)) {
                return runtimeDirector.invocationDispatch(14, this, *ArrayHelper.EMPTY) as Boolean
            }
        }
        // Without a context there is nothing to read, so it counts as a first activation.
        val app = context ?: return true
        val active = runCatching {
            PreferenceUtils.getString(app, TikTokConstant.SP_NAME, TikTokConstant.SP_ACTIVE)
        }.onFailure {
            TikTokLogUtil.error("first_active_read_failed", it.message)
        }.getOrNull()
        // A read failure yields null and so also counts as first activation.
        return active.isNullOrEmpty()
    }

    private fun saveActive() {
        m__m?.let { runtimeDirector ->
            if (runtimeDirector.isRedirect(15)) {
                runtimeDirector.invocationDispatch(15, this, *ArrayHelper.EMPTY)
                return
            }
        }
        val app = context ?: return
        runCatching {
            PreferenceUtils.saveString(
                app,
                TikTokConstant.SP_NAME,
                TikTokConstant.SP_ACTIVE,
                "active",
            )
        }.onFailure {
            TikTokLogUtil.error("first_active_save_failed", it.message)
        }
    }

    private fun flag(value: Boolean): String {
        m__m?.let { runtimeDirector ->
            if (runtimeDirector.isRedirect(16)) {
                return runtimeDirector.invocationDispatch(16, this, value) as String
            }
        }
        // Encodes the first-activation flag as "1" or "0" for the waiting_for_consent log entry.
        return if (value) "1" else "0"
    }

    private fun onMain(operation: String, action: () -> Unit) {
        m__m?.let { runtimeDirector ->
            if (runtimeDirector.isRedirect(17)) {
                runtimeDirector.invocationDispatch(17, this, operation, action)
                return
            }
        }
        // The action runs through safelyRun inside mainScope, so an exception only logs and cannot
        // cancel the scope for later calls.
        mainScope.launch {
            safelyRun(operation, action)
        }
    }

    private fun safelyRun(operation: String, action: () -> Unit) {
        m__m?.let { runtimeDirector ->
            if (runtimeDirector.isRedirect(18)) {
                runtimeDirector.invocationDispatch(18, this, operation, action)
                return
            }
        }
        // The failure is logged as the operation name plus "_failed", for example
        // "log_json_failed", and is otherwise swallowed.
        runCatching { action() }
            .onFailure { throwable ->
                TikTokLogUtil.error("${operation}_failed", throwable.message)
            }
    }

    private fun isMainProcess(application: Application): Boolean {
        m__m?.let { runtimeDirector ->
            if (runtimeDirector.isRedirect(19)) {
                return runtimeDirector.invocationDispatch(19, this, application) as Boolean
            }
        }
        return runCatching {
                    // From API 28, getProcessName is used directly. Older versions search the
                    // running processes for this pid, and a missing entry gives a null name that
                    // does not match.
                    val processName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        Application.getProcessName()
                    } else {
                        val activityManager =
                            application.getSystemService(Application.ACTIVITY_SERVICE) as ActivityManager
                        activityManager.runningAppProcesses
                            ?.firstOrNull { it.pid == Process.myPid() }
                            ?.processName
                    }
                    // The main process is the one whose name equals the package name, so secondary
                    // processes with suffixed names are rejected. Any exception also yields false,
                    // which makes prepare disable.
                    processName == application.packageName
                }
                .onFailure {
                    TikTokLogUtil.error("main_process_check_failed", it.message)
                }
                .getOrDefault(false)
    }

}
