/*
 * Keeps one Discord Rich Presence session in step with the game role the player enters or leaves,
 * moving it through IDLE, FETCHING, CONNECTING and ACTIVE. Public entry points move to the main
 * Looper. An enter checks eligibility, asks the passport-os module for a Discord access token and
 * activity JSON, and hands the token to DiscordSdkBridge; once the bridge reports ready, it
 * publishes the activity. Native status, connection, presence and token-refresh callbacks feed
 * back into the same state. A generation counter and a publication sequence let late results from
 * superseded requests be ignored. A teardown that must wait for a native disconnect queues the
 * next enter until that status arrives.
 */
package com.torvinor.module.discord

import android.app.Activity
import android.app.Application
import android.os.Handler
import android.os.Looper
import com.torvinor.framework.utils.ComboLog
import com.torvinor.module.discord.jni.DiscordSdkBridge
import com.torvinor.module.passport.platform.os.IPassportPlatformOSModuleInternal
import com.torvinor.openapi.ComboApplication
import com.landaren.combo.base.IInvokeCallback
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.framework.ModulesManager
import com.landaren.combo.info.SDKInfo
import com.landaren.combo.interf.IComboModuleInterfaceRoot
import com.landaren.combo.trace.H5LogProxy
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import org.json.JSONObject
import java.util.UUID

/**
 * Drives the Discord Rich Presence session for the current game role.
 * Enter/leave requests and backend callbacks run on the main Looper.
 */
internal object DiscordManager {
    /**
     * Upper bound on the characters sent as "message" in both error and flow events; longer text
     * is cut, so a 300-character exception message keeps only its first 256 characters.
     */
    const val MAX_REPORTED_MESSAGE_LENGTH = 256

    /**
     * When this is non-null and its isRedirect check passes for a method's index, that method
     * hands its arguments to invocationDispatch and returns at once, skipping its own body; while
     * it is null every method runs as written.
     */
    @JvmField
    var m__m: RuntimeDirector? = null
    /**
     * Bound to the main Looper so runOnMain can post work there from any thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // Main-thread-only state.
    private var app: Application? = null
    /**
     * Token, expiry and activity JSON for the identity whose fetch last succeeded; read when the
     * bridge becomes ready and when a token refresh is requested.
     */
    private var cache: DiscordPresenceCache? = null

    /**
     * Account, server and role the session belongs to; resetLocalSession nulls it, and
     * handleEnterGame uses null here to tell a clean start from a session that must first be torn
     * down.
     */
    private var identity: DiscordPresenceIdentity? = null
    /**
     * Trace id of the current session, taken from the enter request on an initial fetch and kept
     * across token refreshes; it is cleared when a teardown completes, after which reportFlow
     * records nothing until the next fetch sets it.
     */
    private var flowId: String? = null

    /**
     * Set once updateTokenAndConnect has been called; it decides whether a teardown must clear
     * presence and disconnect natively, and it gates the ready status.
     */
    private var connectIssued = false

    /**
     * True while a fetch runs as a token refresh for a session that was already active, so a
     * failure or account change must drop the live connection rather than only reset local state.
     */
    private var fetchStartedFromActiveSession = false

    /**
     * Set when the native side reports a disconnect during a refresh fetch; the fetch failure path
     * then tears down instead of returning to ACTIVE.
     */
    private var refreshConnectionLost = false

    /**
     * True between a teardown that called disconnect and the native disconnected status; while it
     * is set, enter requests are queued instead of handled.
     */
    private var teardownAwaitingDisconnect = false

    /**
     * Holds at most one pending enter; a newer request replaces it, and leaving the game drops it.
     */
    private var queuedEnter: EnterRequest? = null

    /**
     * Sequence of the latest presence publication whose result still counts; 0 matches none, since
     * issued sequences start at 1.
     */
    private var activePublicationOperation = 0L
    /**
     * Only ever incremented; each publication takes the next value.
     */
    private var publicationSequence = 0L

    /**
     * Bumped on every new fetch and on each leave, reset or teardown path; a fetch callback or
     * connection failure carrying an older value is ignored. For example, a fetch started at 5
     * whose result arrives after a leave raised this to 6 is dropped.
     */
    private var requestGeneration = 0L

    /**
     * Token and expiry pair for which a refresh was already started; a repeated refresh request
     * for the same pair returns early.
     */
    private var lastExpirationToken: String? = null
    private var lastExpirationAtSeconds = 0L

    /**
     * A new session goes FETCHING, then CONNECTING after a usable token, then ACTIVE on the ready
     * status; a failed refresh can also move FETCHING straight back to ACTIVE.
     */
    private enum class State { IDLE, FETCHING, CONNECTING, ACTIVE }
    private var state = State.IDLE

    /** Stores the application context. */
    fun attachContext(context: Application) {
        m__m?.let {
            if (it.isRedirect(0)) {
                it.invocationDispatch(0, this, context)
                return
            }
        }
        app = context
    }

    /** Runs the enter-game flow on the main Looper. */
    fun onEnterGame(roleId: String, serverId: String) {
        m__m?.let {
            if (it.isRedirect(1)) {
                it.invocationDispatch(1, this, roleId, serverId)
                return
            }
        }
        // Each call builds its own EnterRequest, so each enter gets a fresh random flowId for
        // tracing.
        runOnMain { handleEnterGame(EnterRequest(roleId, serverId)) }
    }

    /** Runs the leave-game teardown on the main Looper. */
    fun onLeaveGame() {
        m__m?.let {
            if (it.isRedirect(2)) {
                it.invocationDispatch(2, this, *ArrayHelper.EMPTY)
                return
            }
        }
        runOnMain { handleLeaveGame() }
    }

    /** Invoke bridge for rich presence updates; only acknowledges the call. */
    fun updateRichPresenceFromInvoke(params: String?, callback: IInvokeCallback) {
        m__m?.let {
            if (it.isRedirect(3)) {
                it.invocationDispatch(3, this, params, callback)
                return
            }
        }
        // params is not read; the callback just receives an empty success payload through
        // silentOk.
        silentOk(callback)
    }

    /** Invoke bridge for clearing rich presence; only acknowledges the call. */
    fun clearRichPresenceFromInvoke(callback: IInvokeCallback) {
        m__m?.let {
            if (it.isRedirect(4)) {
                it.invocationDispatch(4, this, callback)
                return
            }
        }
        silentOk(callback)
    }

    // Main-Looper state machine ---------------------------------------------

    private fun handleEnterGame(request: EnterRequest) {
        m__m?.let {
            if (it.isRedirect(5)) {
                it.invocationDispatch(5, this, request)
                return
            }
        }
        // Logged before the queue check, so even a queued request leaves a "starting" event under
        // its own flowId.
        reportFlow(request.flowId, "enter_game", "starting")
        // A disconnect is still pending, so this request replaces any earlier queued one and runs
        // again from processQueuedEnter when the disconnected status arrives.
        if (teardownAwaitingDisconnect) {
            queuedEnter = request
            reportFlow(
                request.flowId,
                "enter_game",
                "queued",
                "waiting for previous disconnect"
            )
            return
        }
        // Null means this role may not show presence; any session still fetching, connecting or
        // connected is then torn down with no follow-up enter.
        val eligibility = resolveEligibility(request)
        if (eligibility == null) {
            if (state != State.IDLE || connectIssued || identity != null) {
                disconnectCurrentSession(null)
            }
            return
        }
        when {
            // The same account, server and role already in progress or live is left alone,
            // whichever of the three non-idle states it is in.
            state == State.FETCHING && identity == eligibility.identity -> {
                reportFlow(request.flowId, "enter_game", "skipped", "duplicate session")
                return
            }
            state == State.CONNECTING && identity == eligibility.identity -> {
                reportFlow(request.flowId, "enter_game", "skipped", "duplicate session")
                return
            }
            state == State.ACTIVE && identity == eligibility.identity -> {
                reportFlow(request.flowId, "enter_game", "skipped", "duplicate session")
                return
            }
        }
        // Nothing is running or connected, so the fetch starts directly without a teardown first.
        if (state == State.IDLE && !connectIssued && identity == null) {
            fetchTokenAndConnect(eligibility)
            return
        }

        // A different identity tears down the current session; the request is
        // queued and handled again once the teardown has finished.
        disconnectCurrentSession(request)
    }

    private fun handleLeaveGame() {
        m__m?.let {
            if (it.isRedirect(6)) {
                it.invocationDispatch(6, this, *ArrayHelper.EMPTY)
                return
            }
        }
        // Uses the session's flowId; if none is set, this event is not recorded.
        reportFlow(flowId, "leave_game", "starting")
        // A pending enter is dropped, so leaving wins over an earlier enter still waiting for a
        // disconnect.
        queuedEnter = null
        // Invalidates any fetch in flight, whose callback will then fail the generation check.
        requestGeneration++
        activePublicationOperation = 0L
        // A disconnect is already on its way, so only local state is cleared; the later
        // disconnected status clears the flag and finds no queued enter.
        if (teardownAwaitingDisconnect) {
            resetLocalSession(clearCache = true)
            return
        }
        disconnectCurrentSession(null)
    }

    /**
     * Checks in order an oversea configuration, non-blank role, server and game, a loaded
     * passport-os module, a valid account and a non-blank account id; the first failing check logs
     * and returns null.
     */
    private fun resolveEligibility(request: EnterRequest): Eligibility? {
        m__m?.let {
            if (it.isRedirect(7)) return (it.invocationDispatch(7, this, request) as Eligibility?)
        }
        // A config lookup that throws counts as not oversea.
        val oversea = runCatching {
            ConfigCenter.currentConfig().isOversea
        }.getOrDefault(false)
        if (!oversea) {
            reportFlow(
                request.flowId,
                "eligibility",
                "skipped",
                "non-oversea configuration"
            )
            return null
        }
        val gameBiz = SDKInfo.gameBiz()
        if (request.roleId.isBlank() || request.serverId.isBlank() || gameBiz.isBlank()) {
            reportFlow(
                request.flowId,
                "eligibility",
                "skipped",
                "missing role, server, or game"
            )
            return null
        }
        val passport = loadPassport() ?: run {
            reportError(
                "eligibility",
                -1,
                "passport-os module unavailable",
                request.flowId
            )
            return null
        }
        // The in-memory account is preferred, with the stored account as the fallback.
        val account = passport.getCurrentAccountInMemory() ?: passport.getCurrentAccount()
        if (account == null || !account.isValid()) {
            reportFlow(request.flowId, "eligibility", "skipped", "invalid account")
            return null
        }
        // mid is used when non-blank, otherwise aid; for example a blank mid with aid "123" gives
        // accountId "123", while both blank fails the next check.
        val accountId = account.getMid().ifBlank { account.getAid().orEmpty() }
        if (accountId.isBlank()) {
            reportFlow(request.flowId, "eligibility", "skipped", "missing account id")
            return null
        }
        reportFlow(request.flowId, "eligibility", "success")
        return Eligibility(
            passport = passport,
            identity = DiscordPresenceIdentity(accountId, request.serverId, request.roleId),
            gameBiz = gameBiz,
            flowId = request.flowId
        )
    }

    /**
     * Starts the backend request for a token and activity JSON. An initial request resets the
     * cache, connect flag and refresh memory; a refresh keeps them, so the old cache and
     * connection stay in place if the refresh fails.
     */
    private fun fetchTokenAndConnect(
        eligibility: Eligibility,
        tokenRefresh: Boolean = false
    ) {
        m__m?.let {
            if (it.isRedirect(8)) {
                it.invocationDispatch(8, this, eligibility, tokenRefresh)
                return
            }
        }
        // A refresh keeps the session's original flowId.
        if (!tokenRefresh) {
            flowId = eligibility.flowId
        }
        reportFlow(
            eligibility.flowId,
            "backend_fetch",
            "starting",
            if (tokenRefresh) "token refresh" else "initial request"
        )
        // Both callbacks capture this generation, so their results can be matched to this fetch
        // only.
        val generation = ++requestGeneration
        state = State.FETCHING
        identity = eligibility.identity
        fetchStartedFromActiveSession = tokenRefresh
        refreshConnectionLost = false
        if (!tokenRefresh) {
            cache = null
            connectIssued = false
            lastExpirationToken = null
            lastExpirationAtSeconds = 0L
        }
        // Any publication result still in flight is ignored from here on.
        activePublicationOperation = 0L
        try {
            eligibility.passport.getDiscordRolePresenceData(
                eligibility.gameBiz,
                eligibility.identity.serverId,
                eligibility.identity.roleId,
                { accessToken, _, expireAt, activityJson ->
                    runOnMain {
                        handleFetchSuccess(
                            generation,
                            eligibility,
                            accessToken,
                            expireAt,
                            activityJson
                        )
                    }
                },
                { code, message ->
                    runOnMain { handleFetchFailure(generation, eligibility.identity, code, message) }
                }
            )
        } catch (error: Throwable) {
            // A synchronous throw goes through the same failure handling, on the current thread,
            // with code -1.
            handleFetchFailure(
                generation,
                eligibility.identity,
                -1,
                error.message.orEmpty()
            )
        }
    }

    /**
     * Runs on the main Looper for a backend success. It drops stale results, tears down if the
     * signed-in account changed and treats a blank token as failure -2. It then initializes the
     * native bridge, caches the result and starts connecting, with the generation as the operation
     * id.
     */
    private fun handleFetchSuccess(
        generation: Long,
        eligibility: Eligibility,
        accessToken: String,
        expireAt: Long,
        activityJson: String?
    ) {
        m__m?.let {
            if (it.isRedirect(9)) {
                it.invocationDispatch(
                    9,
                    this,
                    generation,
                    eligibility,
                    accessToken,
                    expireAt,
                    activityJson
                )
                return
            }
        }
        if (!isCurrentFetch(generation, eligibility.identity)) return
        // The signed-in account may have switched while the request was in flight.
        if (!isCurrentAccount(eligibility.passport, eligibility.identity.accountId)) {
            if (fetchStartedFromActiveSession) {
                disconnectCurrentSession(null)
            } else {
                // Nothing was connected for this fetch yet, so only the local
                // session is reset.
                requestGeneration++
                resetLocalSession(clearCache = true)
            }
            return
        }
        if (accessToken.isBlank()) {
            handleFetchFailure(
                generation,
                eligibility.identity,
                -2,
                "empty Discord access token"
            )
            return
        }
        reportFlow(eligibility.flowId, "backend_fetch", "success")
        // If init fails after a refresh, the live connection must also be dropped; an initial
        // fetch has nothing connected yet.
        if (!ensureInit()) {
            reportError("discord_init", -1, "Discord native initialization failed")
            if (fetchStartedFromActiveSession) {
                disconnectCurrentSession(null)
            } else {
                resetLocalSession(clearCache = true)
            }
            return
        }
        // Replaces the cache for both an initial fetch and a refresh; the remembered expiration
        // pair is kept, so a later refresh request is blocked only if the new token and expiry
        // equal that pair.
        cache = DiscordPresenceCache(eligibility.identity, accessToken, expireAt, activityJson)
        fetchStartedFromActiveSession = false
        refreshConnectionLost = false
        state = State.CONNECTING
        connectIssued = true
        reportFlow(eligibility.flowId, "discord_connect", "starting")
        // The generation doubles as the operation id that onConnectionFailed compares against
        // requestGeneration.
        runCatching {
            DiscordSdkBridge.updateTokenAndConnect(accessToken, generation)
        }.onFailure {
            reportError("discord_connect", -1, it.message.orEmpty())
            disconnectCurrentSession(null)
        }
    }

    /**
     * Handles a backend failure or a thrown request. Stale generations are ignored, and the
     * refresh flags are read before being cleared because they decide the outcome.
     */
    private fun handleFetchFailure(
        generation: Long,
        failedIdentity: DiscordPresenceIdentity,
        code: Int,
        message: String
    ) {
        m__m?.let {
            if (it.isRedirect(10)) {
                it.invocationDispatch(
                    10,
                    this,
                    generation,
                    failedIdentity,
                    code,
                    message
                )
                return
            }
        }
        if (!isCurrentFetch(generation, failedIdentity)) return
        val refreshing = fetchStartedFromActiveSession
        val lostDuringRefresh = refreshConnectionLost
        fetchStartedFromActiveSession = false
        refreshConnectionLost = false
        val reason = backendErrorReason(code, message)
        reportError("getDiscordRolePresenceData", code, reason)
        ComboLog.w("Discord Rich Presence skipped: code=$code ($reason)")
        // After an initial fetch, the session resets to idle; after a refresh whose connection
        // dropped, it is fully torn down. After a refresh while still connected, it returns to
        // ACTIVE with the old cache, and because the expiration pair is still remembered, another
        // refresh request for that same token is ignored.
        when {
            !refreshing -> resetLocalSession(clearCache = true)
            lostDuringRefresh -> disconnectCurrentSession(null)
            else -> state = State.ACTIVE
        }
    }

    private fun isCurrentFetch(
        generation: Long,
        expectedIdentity: DiscordPresenceIdentity
    ): Boolean {
        m__m?.let {
            if (it.isRedirect(11)) {
                return it.invocationDispatch(
                    11,
                    this,
                    generation,
                    expectedIdentity
                ) as Boolean
            }
        }
        // Requires all three conditions: the state is still FETCHING, no newer generation was
        // issued, and the identity is the same.
        return state == State.FETCHING && generation == requestGeneration && identity == expectedIdentity
    }

    /**
     * Needs a current Activity; without one, init counts as failed. Listeners are installed before
     * init on every call, replacing any set earlier.
     */
    private fun ensureInit(): Boolean {
        m__m?.let {
            if (it.isRedirect(12)) return (it.invocationDispatch(12, this, *ArrayHelper.EMPTY) as Boolean)
        }
        val activity = currentActivity() ?: return false
        DiscordSdkBridge.statusListener = { status, error, detail ->
            onStatusChanged(status, error, detail)
        }
        DiscordSdkBridge.connectionFailureListener = { operationId, errorCode, message ->
            onConnectionFailed(operationId, errorCode, message)
        }
        DiscordSdkBridge.presenceResultListener = { operationId, success, errorCode, message ->
            onPresenceResult(operationId, success, errorCode, message)
        }
        DiscordSdkBridge.tokenRefreshListener = {
            onTokenRefreshRequired()
        }
        return DiscordSdkBridge.init(activity)
    }

    /**
     * Triggered by the bridge; only an ACTIVE session with a cache starts a refresh, so requests
     * arriving during a fetch or connect are dropped.
     */
    private fun onTokenRefreshRequired() {
        m__m?.let {
            if (it.isRedirect(13)) {
                it.invocationDispatch(13, this, *ArrayHelper.EMPTY)
                return
            }
        }
        if (state != State.ACTIVE) return
        val current = cache ?: return
        if (
            current.accessToken == lastExpirationToken &&
            current.expireAtSeconds == lastExpirationAtSeconds
        ) {
            return
        }
        reportFlow(flowId, "token_refresh", "starting")
        // Re-runs eligibility for the cached role and server, so the refresh also confirms the
        // account is still valid; a missing flowId gets a fresh UUID.
        val request = EnterRequest(
            roleId = current.identity.roleId,
            serverId = current.identity.serverId,
            flowId = flowId ?: UUID.randomUUID().toString()
        )
        val eligibility = resolveEligibility(request)
        if (eligibility == null) {
            disconnectCurrentSession(null)
            return
        }
        // The account changed since the session started, so the live session is dropped instead of
        // refreshed.
        if (eligibility.identity != current.identity) {
            disconnectCurrentSession(null)
            return
        }
        // Remember this expiration so the same token does not trigger another refresh.
        lastExpirationToken = current.accessToken
        lastExpirationAtSeconds = current.expireAtSeconds
        fetchTokenAndConnect(eligibility, tokenRefresh = true)
    }

    /**
     * Handles native status. READY completes a pending connect. DISCONNECTED either finishes a
     * teardown that was waiting, marks a refresh as having lost its connection, or resets a
     * connecting or active session. Other statuses are ignored.
     */
    private fun onStatusChanged(status: Int, error: Int, detail: Int) {
        m__m?.let {
            if (it.isRedirect(14)) {
                it.invocationDispatch(14, this, status, error, detail)
                return
            }
        }
        when (status) {
            DiscordSdkBridge.STATUS_READY -> {
                // Ignores ready reports that do not follow a connect issued for the current
                // session.
                if (state != State.CONNECTING || !connectIssued) return
                state = State.ACTIVE
                reportFlow(flowId, "discord_connect", "success")
                // Publishes the cached activity now that the connection is usable.
                cache?.let(::pushServerActivity)
            }
            DiscordSdkBridge.STATUS_DISCONNECTED -> {
                if (teardownAwaitingDisconnect) {
                    teardownAwaitingDisconnect = false
                    reportFlow(flowId, "discord_disconnect", "success")
                    // The queued request runs with flowId cleared and sets its own once its fetch
                    // starts.
                    flowId = null
                    processQueuedEnter()
                    return
                }
                if (state == State.FETCHING && fetchStartedFromActiveSession) {
                    // Lost during a token refresh: the pending fetch result decides what follows.
                    connectIssued = false
                    refreshConnectionLost = true
                } else if (
                    state == State.CONNECTING || state == State.ACTIVE
                ) {
                    // The detail code is reported when non-zero, otherwise the error code; for
                    // example error 4 with detail 0 reports 4.
                    reportError(
                        "discord_disconnect",
                        detail.takeIf { it != 0 } ?: error,
                        "Discord session disconnected"
                    )
                    // Also invalidates any fetch still outstanding.
                    requestGeneration++
                    resetLocalSession(clearCache = true)
                    flowId = null
                }
            }
        }
    }

    /**
     * Bridge callback for a failed token update; operationId is the generation that was passed to
     * updateTokenAndConnect.
     */
    private fun onConnectionFailed(operationId: Long, errorCode: Int, message: String) {
        m__m?.let {
            if (it.isRedirect(15)) {
                it.invocationDispatch(
                    15,
                    this,
                    operationId,
                    errorCode,
                    message
                )
                return
            }
        }
        // Only a failure for the pending connect of the current request counts.
        if (state != State.CONNECTING || operationId != requestGeneration) {
            return
        }
        reportError(
            "discord_connect",
            errorCode,
            message.ifBlank { "UpdateToken failed" }
        )
        disconnectCurrentSession(null)
    }

    private fun onPresenceResult(
        operationId: Long,
        success: Boolean,
        errorCode: Int,
        message: String
    ) {
        m__m?.let {
            if (it.isRedirect(16)) {
                it.invocationDispatch(16, this, operationId, success, errorCode, message)
                return
            }
        }
        // Only the result of the most recent publication in an active session is reported; for
        // example, after sequences 3 and 4 were sent, a late result for 3 is ignored.
        if (state != State.ACTIVE || operationId != activePublicationOperation) return
        if (!success) {
            reportError(
                "discord_update_rich_presence",
                errorCode,
                message.ifBlank { "UpdateRichPresence failed" }
            )
        } else {
            reportFlow(flowId, "publish_presence", "success")
        }
    }

    /**
     * Publishes the cached activity JSON, but only while ACTIVE for the same identity. Missing
     * objects and fields fall back to empty strings or 0, and type defaults to "Playing".
     * Malformed or absent JSON is reported as -2, and nothing is published.
     */
    private fun pushServerActivity(
        cached: DiscordPresenceCache
    ) {
        m__m?.let {
            if (it.isRedirect(17)) {
                it.invocationDispatch(17, this, cached)
                return
            }
        }
        if (state != State.ACTIVE || identity != cached.identity) return

        // Activity JSON fields read here:
        // {"name","type","details","state","assets":{"large_image","large_text",
        // "large_url","small_image","small_text","small_url"},"timestamps":{"start"},
        // "party":{"current_size","max_size"},"buttons":[{"label","url"}, first two]}
        val activity = cached.activityJson?.let { json ->
            runCatching { JSONObject(json) }.getOrNull()
        }
        if (activity == null) {
            reportError(
                "parse_presence",
                -2,
                "missing or malformed Activity JSON"
            )
            return
        }
        val assets = activity.optJSONObject("assets")
        val timestamps = activity.optJSONObject("timestamps")
        val party = activity.optJSONObject("party")
        val buttons = activity.optJSONArray("buttons")
        // The sequence is stored as the active publication before the call, so onPresenceResult
        // can match the result to it.
        val sequence = publicationSequence + 1L
        publicationSequence = sequence
        activePublicationOperation = sequence
        reportFlow(flowId, "publish_presence", "starting")
        runCatching {
            DiscordSdkBridge.updateRichPresence(
                activity.optString("name"),
                activity.optString("type", "Playing"),
                activity.optString("details"),
                activity.optString("state"),
                assets?.optString("large_image").orEmpty(),
                assets?.optString("large_text").orEmpty(),
                assets?.optString("small_image").orEmpty(),
                assets?.optString("small_text").orEmpty(),
                assets?.optString("large_url").orEmpty(),
                assets?.optString("small_url").orEmpty(),
                timestamps?.optLong("start", 0L) ?: 0L,
                party?.optInt("current_size", 0) ?: 0,
                party?.optInt("max_size", 0) ?: 0,
                buttons?.optJSONObject(0)?.optString("label").orEmpty(),
                buttons?.optJSONObject(0)?.optString("url").orEmpty(),
                buttons?.optJSONObject(1)?.optString("label").orEmpty(),
                buttons?.optJSONObject(1)?.optString("url").orEmpty(),
                sequence
            )
        }.onFailure { throwable ->
            activePublicationOperation = 0L
            // Because the active operation was cleared, no later result for this failed call is
            // reported.
            reportError(
                "discord_update_rich_presence",
                -1,
                throwable.message.orEmpty()
            )
        }
    }

    /**
     * Tears down the current session. When a connect was issued and the native
     * status is not 0, the queued enter waits for the disconnected status callback.
     */
    private fun disconnectCurrentSession(nextEnter: EnterRequest?) {
        m__m?.let {
            if (it.isRedirect(18)) {
                it.invocationDispatch(18, this, nextEnter)
                return
            }
        }
        // Captured before resetLocalSession clears connectIssued, which would otherwise hide that
        // native cleanup is needed.
        val shouldClear = connectIssued
        if (shouldClear) {
            reportFlow(flowId, "discord_disconnect", "starting")
        }
        // If the status query throws, the bridge is treated as already disconnected, so the
        // teardown does not wait.
        val nativeStatus = runCatching {
            DiscordSdkBridge.getStatus()
        }.getOrElse {
            reportError("discord_disconnect", -1, it.message.orEmpty())
            DiscordSdkBridge.STATUS_DISCONNECTED
        }
        // Waits only when a connect was issued and the bridge is not yet disconnected; for
        // example, a connect issued with status READY waits, while a teardown with no connect
        // issued does not wait.
        val waitForStatus = shouldClear && nativeStatus != DiscordSdkBridge.STATUS_DISCONNECTED
        // Invalidates outstanding fetches and connection failures.
        requestGeneration++
        queuedEnter = nextEnter
        // Set before the reset, which leaves this flag untouched.
        teardownAwaitingDisconnect = waitForStatus
        resetLocalSession(clearCache = true)
        var disconnectFailed = false
        // Clear and disconnect are each wrapped on their own, so a throwing clear still lets
        // disconnect run.
        if (shouldClear) {
            reportFlow(flowId, "clear_presence", "starting", "session teardown")
            runCatching {
                DiscordSdkBridge.clearRichPresence()
                reportFlow(flowId, "clear_presence", "success", "session teardown")
            }.onFailure {
                reportError("discord_clear_rich_presence", -1, it.message.orEmpty())
            }
            // If disconnect throws, no disconnected status is expected, so the wait is cancelled
            // and the queued enter runs right away.
            runCatching {
                DiscordSdkBridge.disconnect()
            }.onFailure {
                reportError("discord_disconnect", -1, it.message.orEmpty())
                teardownAwaitingDisconnect = false
                disconnectFailed = true
            }
        }
        // With no wait pending, the teardown completes here: the success event is logged when a
        // disconnect actually went through, and any queued enter runs immediately. handleEnterGame
        // then sees no pending teardown and can fetch.
        if (!teardownAwaitingDisconnect) {
            if (shouldClear && !disconnectFailed) {
                reportFlow(flowId, "discord_disconnect", "success")
            }
            flowId = null
            processQueuedEnter()
        }
    }

    /**
     * Takes and clears the queue before handling it, so a request queued again during handling is
     * kept rather than processed twice.
     */
    private fun processQueuedEnter() {
        m__m?.let {
            if (it.isRedirect(19)) {
                it.invocationDispatch(19, this, *ArrayHelper.EMPTY)
                return
            }
        }
        val pending = queuedEnter
        queuedEnter = null
        pending?.let { handleEnterGame(it) }
    }

    /**
     * Returns to IDLE and forgets identity, connect, refresh and publication state. It leaves
     * flowId, queuedEnter, requestGeneration and teardownAwaitingDisconnect alone, so callers
     * adjust those themselves.
     */
    private fun resetLocalSession(clearCache: Boolean) {
        m__m?.let {
            if (it.isRedirect(20)) {
                it.invocationDispatch(20, this, clearCache)
                return
            }
        }
        state = State.IDLE
        identity = null
        connectIssued = false
        fetchStartedFromActiveSession = false
        refreshConnectionLost = false
        lastExpirationToken = null
        lastExpirationAtSeconds = 0L
        activePublicationOperation = 0L
        if (clearCache) cache = null
    }

    /**
     * Compares the signed-in account's id, chosen as in resolveEligibility, with the expected id;
     * no account gives an empty id, which cannot equal the non-blank id that eligibility required.
     */
    private fun isCurrentAccount(
        passport: IPassportPlatformOSModuleInternal,
        expectedAccountId: String
    ): Boolean {
        m__m?.let {
            if (it.isRedirect(21)) {
                return it.invocationDispatch(
                    21,
                    this,
                    passport,
                    expectedAccountId
                ) as Boolean
            }
        }
        val account = passport.getCurrentAccountInMemory() ?: passport.getCurrentAccount()
        val current = account?.getMid().orEmpty().ifBlank { account?.getAid().orEmpty() }
        return current == expectedAccountId
    }

    private fun loadPassport(): IPassportPlatformOSModuleInternal? {
        m__m?.let {
            if (it.isRedirect(22)) {
                return it.invocationDispatch(
                    22,
                    this,
                    *ArrayHelper.EMPTY
                ) as IPassportPlatformOSModuleInternal?
            }
        }
        // A loading error and a module of another type both give null.
        return runCatching {
            ModulesManager.loadModule<IComboModuleInterfaceRoot>("passport-os")
                as? IPassportPlatformOSModuleInternal
        }.getOrNull()
    }

    /**
     * Maps known backend codes to fixed text. For any other code, the backend message is used, or
     * "Unknown error" if it is blank. For example, 3320 gives "Discord is not linked", and 42 with
     * an empty message gives "Unknown error".
     */
    private fun backendErrorReason(code: Int, fallback: String): String {
        m__m?.let {
            if (it.isRedirect(23)) return (it.invocationDispatch(23, this, code, fallback) as String)
        }
        return when (code) {
            100 -> "Session token rejected"
            1500 -> "Service or dependency failure"
            3001 -> "Request parameters rejected"
            3203 -> "Session user not found"
            3320 -> "Discord is not linked"
            3321 -> "Discord access token unavailable"
            3322 -> "Discord access token refresh failed"
            3323 -> "Rich Presence disabled by the user"
            3324 -> "Game UID does not belong to the current user"
            else -> fallback.ifBlank { "Unknown error" }
        }
    }

    /**
     * Records a failure event; traceId defaults to the session flowId, and the event also carries
     * the current state name and generation.
     */
    private fun reportError(
        function: String,
        code: Int,
        message: String,
        traceId: String? = flowId
    ) {
        m__m?.let {
            if (it.isRedirect(24)) {
                it.invocationDispatch(24, this, function, code, message, traceId)
                return
            }
        }
        val sanitizedMessage = message.take(MAX_REPORTED_MESSAGE_LENGTH)
        // Without a flowId a random id is used, so error events are still recorded outside a
        // session, unlike flow events.
        val id = traceId ?: UUID.randomUUID().toString()
        H5LogProxy.recordEvent(
            mapOf(
                "module" to "discord",
                "function" to function,
                "event_name" to "discord_rich_presence_error",
                "id" to id,
                "scene" to function,
                "result" to "failure",
                "code" to code,
                "message" to sanitizedMessage,
                "state" to state.name,
                "operation_id" to requestGeneration
            )
        )
    }

    private fun reportFlow(
        traceId: String?,
        scene: String,
        result: String,
        message: String = ""
    ) {
        m__m?.let {
            if (it.isRedirect(25)) {
                it.invocationDispatch(
                    25,
                    this,
                    traceId,
                    scene,
                    result,
                    message
                )
                return
            }
        }
        // Flow events with no trace id are dropped.
        val id = traceId ?: return
        H5LogProxy.recordEvent(
            mapOf(
                "module" to "discord",
                "event_name" to "discord_rich_presence_flow",
                "id" to id,
                "scene" to scene,
                "result" to result,
                "message" to message.take(MAX_REPORTED_MESSAGE_LENGTH),
                "state" to state.name,
                "operation_id" to requestGeneration
            )
        )
    }

    /**
     * Runs the block inline when already on the main Looper, so state changes there happen
     * synchronously; otherwise it posts the block to mainHandler.
     */
    private fun runOnMain(block: () -> Unit) {
        m__m?.let {
            if (it.isRedirect(26)) {
                it.invocationDispatch(26, this, block)
                return
            }
        }
        if (Looper.myLooper() == Looper.getMainLooper()) block()
        else mainHandler.post {
            // The posted block repeats the redirect check with its own index before running.
            m__m?.let {
                if (it.isRedirect(29)) {
                    it.invocationDispatch(29, null, block)
                    return@post
                }
            }
            block()
        }
    }

    private fun currentActivity(): Activity? {
        m__m?.let {
            if (it.isRedirect(27)) return (it.invocationDispatch(27, this, *ArrayHelper.EMPTY) as Activity?)
        }
        return ComboApplication.getCurrentActivity()
    }

    /**
     * Reports success with an empty payload.
     */
    private fun silentOk(callback: IInvokeCallback) {
        m__m?.let {
            if (it.isRedirect(28)) {
                it.invocationDispatch(28, this, callback)
                return
            }
        }
        // A failing callback is ignored.
        runCatching { callback.callbackSuccess("") }
    }

    /**
     * Per-call enter request; each instance gets a random flowId unless one is given, as the token
     * refresh does.
     */
    private data class EnterRequest(
        val roleId: String,
        val serverId: String,
        val flowId: String = UUID.randomUUID().toString()
    )

    /**
     * Result of a passed eligibility check, carrying what the fetch and the later account checks
     * need.
     */
    private data class Eligibility(
        val passport: IPassportPlatformOSModuleInternal,
        val identity: DiscordPresenceIdentity,
        val gameBiz: String,
        val flowId: String
    )
}
