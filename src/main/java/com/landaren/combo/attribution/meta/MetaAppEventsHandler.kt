/*
 * Decides whether Meta app events are sent, and queues or drops them, based on the oversea config,
 * a manifest flag, the box config result and user consent. initMeta reads the manifest flag, turns
 * off the SDK's automatic logging and hands control to MetaBoxConfigHandler, whose callbacks
 * either mark the module inited or disable it and discard queued data. startMetaAppEvents may run
 * before or after init: before, its consent is parked in pendingConsent and replayed once init
 * succeeds. Event names from logEvent and logCustomEvent are validated, then held in cachedEvents
 * until start, when a one-time activation event and the queue are sent. stopMetaAppEvents on
 * logout makes later events be dropped until the next start.
 */
package com.landaren.combo.attribution.meta

import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Bundle
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.landaren.combo.attribution.appsFlyer.constant.InternalAppsFlyerEvent
import com.landaren.combo.attribution.meta.combo.box.MetaBoxConfigHandler
import com.landaren.combo.attribution.meta.constant.MetaConstant
import com.landaren.combo.attribution.meta.utils.MetaLogUtil
import com.landaren.combo.config.ConfigCenter
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.landaren.platform.utilities.JsonHelper
import com.landaren.platform.utilities.PreferenceUtils

/**
 * Each method first asks m__m whether its own index, 0 to 11, is redirected; if so the call and
 * its arguments go to invocationDispatch and the body below is skipped.
 */
object MetaAppEventsHandler {
    @JvmField
    var m__m: RuntimeDirector? = null

    /**
     * Key read from the map that logCustomEvent builds out of its params.
     */
    private const val EVENT_NAME = "event_name"
    private var isMetaInited: Boolean = false
    /**
     * Starts false, so events logged before initMeta runs are cached rather than ignored; once
     * true, logCustomEvent and logCustomEventName return at once.
     */
    private var isMetaDisabled: Boolean = false
    /**
     * Set by stopMetaAppEvents and cleared by startMetaAppEvents; while true, dispatchEvent drops
     * events instead of caching them.
     */
    private var isLoggedOut: Boolean = false
    /**
     * Chooses in dispatchEvent between caching and sending, and stops startMetaAppEvents from
     * running its body twice.
     */
    private var isMetaStartInvoked: Boolean = false
    private val cachedEvents: MutableList<String> = mutableListOf()
    /**
     * First is isGDPRUser, second adGranted; each early call overwrites it, so only the latest
     * consent is replayed.
     */
    private var pendingConsent: Pair<Boolean, Boolean>? = null
    private var context: Application? = null
    /**
     * Stays null when no manifest value was read; stopMetaAppEvents treats null as never
     * initialized.
     */
    private var buildTimeEnable: Boolean? = null

    fun initMeta(context: Application) {
        m__m?.let { runtimeDirector ->
            if (runtimeDirector.isRedirect(0)) {
                runtimeDirector.invocationDispatch(0, this, context)
                return
            }
        }

        try {
            // 仅国际服使用Meta
            if (!ConfigCenter.currentConfig().isOversea()) {
                MetaLogUtil.d("initMeta: not oversea")
                // A non-oversea config disables the module before context or buildTimeEnable are
                // set.
                isMetaDisabled = true
                return
            }

            this.context = context
            val enable = readBuildTimeEnable(context)
            // Null comes from a missing key or a read error; buildTimeEnable then stays null, so
            // stopMetaAppEvents does nothing.
            if (enable == null) {
                isMetaDisabled = true
                return
            }
            buildTimeEnable = enable
            // Automatic logging is off, so only events routed through logMetaEvent reach Meta.
            FacebookSdk.setAutoLogAppEventsEnabled(false)

            // Passes the manifest flag plus three callbacks: a first-activation query, an enable
            // action and a disable action; which one runs, and when, is decided by
            // MetaBoxConfigHandler.
            MetaBoxConfigHandler.analyzeComboMetaConfig(
                enable,
                {
                    isFirstActive(context)
                },
                {
                    isMetaDisabled = false
                    isMetaInited = true
                    MetaLogUtil.i("Meta app events inited, waiting for consent", MetaConstant.STAGE_INIT_SUCCESS)
                    pendingConsent?.let { (isGDPRUser, adGranted) ->
                        pendingConsent = null
                        startMetaAppEvents(isGDPRUser, adGranted)
                    }
                },
                {
                    isMetaDisabled = true
                    pendingConsent = null
                    // Queued events are discarded, and the isMetaDisabled check keeps new ones
                    // from being queued again.
                    cachedEvents.clear()
                    MetaLogUtil.i("Meta app events disabled, events will be dropped", MetaConstant.STAGE_BOX_CONFIG_LOAD_SUCCESS)
                }
            )
        } catch (throwable: Throwable) {
            MetaLogUtil.e("Error in initMeta", MetaConstant.STAGE_INIT_FAILED, throwable.message, -1)
        }
    }

    fun startMetaAppEvents(isGDPRUser: Boolean, adGranted: Boolean) {
        m__m?.let { runtimeDirector ->
            if (runtimeDirector.isRedirect(1)) {
                runtimeDirector.invocationDispatch(1, this, isGDPRUser, adGranted)
                return
            }
        }

        try {
            // The guards run in order: not inited, consent denied, already started, no context,
            // SDK not ready; only the first one stores anything.
            if (!isMetaInited) {
                pendingConsent = isGDPRUser to adGranted
                MetaLogUtil.d("startMetaAppEvents: not inited yet, consent cached")
                return
            }
            // With (true, false) the method returns without setting isMetaStartInvoked, so a later
            // (true, true) can still start; a non-GDPR user starts whatever adGranted is.
            if (isGDPRUser && !adGranted) {
                MetaLogUtil.i("Meta app events keeps disabled: ad not granted", MetaConstant.STAGE_ACTIVATE_FAILED)
                return
            }
            if (isMetaStartInvoked) return
            if (context == null) return
            // The SDK must have been initialized elsewhere; state is left untouched here so a
            // later call can try again.
            if (!FacebookSdk.isInitialized()) {
                MetaLogUtil.e(
                    "Facebook sdk is not initialized, skip meta app events",
                    MetaConstant.STAGE_ACTIVATE_FAILED,
                    "FacebookSdk.isInitialized() == false",
                    -1,
                )
                return
            }
            // From here dispatchEvent sends events directly instead of caching or dropping them.
            isMetaStartInvoked = true
            isLoggedOut = false
            FacebookSdk.setAdvertiserIDCollectionEnabled(true)
            MetaLogUtil.i("Meta app events started", MetaConstant.STAGE_ACTIVATE_SUCCESS)
            // Runs before the flush, so the activation event is sent ahead of the cached events.
            logActiveEventIfFirstTime()
            logCachedEvents()
        } catch (throwable: Throwable) {
            MetaLogUtil.e("Error in startMetaAppEvents", MetaConstant.STAGE_ACTIVATE_FAILED, throwable.message, -1)
        }
    }

    fun stopMetaAppEvents() {
        m__m?.let { runtimeDirector ->
            if (runtimeDirector.isRedirect(2)) {
                runtimeDirector.invocationDispatch(2, this, *ArrayHelper.EMPTY)
                return
            }
        }
        
        try {
            // 没初始化过肯定也不需要reset和flush
            if (buildTimeEnable == null) return
            FacebookSdk.setAutoLogAppEventsEnabled(false)
            // isMetaInited and buildTimeEnable are kept, so a later startMetaAppEvents can resume
            // without another initMeta.
            isLoggedOut = true
            isMetaStartInvoked = false
            pendingConsent = null
            cachedEvents.clear()
            MetaLogUtil.i("Meta app events stopped on logout", MetaConstant.STAGE_ACTIVATE_FAILED)
        } catch (t: Throwable) {
            MetaLogUtil.e("Error in stopMetaAppEvents", null, t.message)
        }
    }

    fun logEvent(comboEventName: String) {
        m__m?.let { runtimeDirector ->
            if (runtimeDirector.isRedirect(3)) {
                runtimeDirector.invocationDispatch(3, this, comboEventName)
                return
            }
        }
        
        // Goes straight to logCustomEventName, so the same disabled check and name rule apply.
        logCustomEventName(comboEventName)
    }

    fun logCustomEvent(params: String?) {
        m__m?.let { runtimeDirector ->
            if (runtimeDirector.isRedirect(4)) {
                runtimeDirector.invocationDispatch(4, this, params)
                return
            }
        }
        
        if (isMetaDisabled) return
        // Any parse failure, or a map without event_name, yields null; a non-string value is
        // logged in its toString form.
        val eventName = try {
            JsonHelper.toMaps(params)?.get(EVENT_NAME)?.toString()
        } catch (t: Throwable) {
            null
        }
        if (!eventName.isNullOrEmpty()) {
            logCustomEventName(eventName)
        } else {
            MetaLogUtil.w("Skip meta custom event: event_name is missing in $params", MetaConstant.STAGE_EVENT_NAME_ILLEGAL)
        }
    }

    fun logCustomEventName(comboEventName: String?) {
        m__m?.let { runtimeDirector ->
            if (runtimeDirector.isRedirect(5)) {
                runtimeDirector.invocationDispatch(5, this, comboEventName)
                return
            }
        }

        if (isMetaDisabled) return
        // A null or empty name is ignored without a warning.
        if (!comboEventName.isNullOrEmpty()) {
            // An illegal name is rejected before caching, so it never enters cachedEvents.
            if (!MetaConstant.isEventNameLegal(comboEventName)) {
                MetaLogUtil.w("Skip meta event '$comboEventName': illegal name. Must match ^[0-9a-zA-Z_]+[0-9a-zA-Z _-]*\$ and be under 40 chars.", MetaConstant.STAGE_EVENT_NAME_ILLEGAL)
                return
            }
            dispatchEvent(comboEventName)
        }
    }

    private fun dispatchEvent(eventName: String) {
        m__m?.let { runtimeDirector ->
            if (runtimeDirector.isRedirect(6)) {
                runtimeDirector.invocationDispatch(6, this, eventName)
                return
            }
        }
        try {
            if (isLoggedOut) {
                MetaLogUtil.i("Drop meta event after logout: $eventName")
                return
            }
            // 尚未启动：先缓存事件，startMetaAppEvents 时再 flush
            if (!isMetaStartInvoked) {
                // When the cache reaches MAX_CACHED_EVENTS, new events are dropped and the earlier
                // ones kept; with a limit of 3, the fourth event is lost.
                if (cachedEvents.size >= MetaConstant.MAX_CACHED_EVENTS) {
                    MetaLogUtil.w("Meta event cache is full, drop: $eventName", MetaConstant.STAGE_LOG_EVENT_FAILED)
                    return
                }
                cachedEvents.add(eventName)
                MetaLogUtil.i("Cache meta event: $eventName")
                return
            }
            logMetaEvent(eventName)
        } catch (throwable: Throwable) {
            MetaLogUtil.e("Error in logEvent: $eventName", MetaConstant.STAGE_LOG_EVENT_FAILED, throwable.message, -1)
        }
    }

    private fun logMetaEvent(eventName: String) {
        m__m?.let { runtimeDirector ->
            if (runtimeDirector.isRedirect(7)) {
                runtimeDirector.invocationDispatch(7, this, eventName)
                return
            }
        }
        
        // Performs no consent check itself; it is only called after startMetaAppEvents has passed
        // its guards or from dispatchEvent once started.
        val context = context ?: return
        // A new logger is created for every event.
        AppEventsLogger.newLogger(context).logEvent(eventName)
        MetaLogUtil.i("Log meta event: $eventName")
    }

    private fun logActiveEventIfFirstTime() {
        m__m?.let { runtimeDirector ->
            if (runtimeDirector.isRedirect(8)) {
                runtimeDirector.invocationDispatch(8, this, *ArrayHelper.EMPTY)
                return
            }
        }
        
        // The marker is written only after logMetaEvent returns, so if sending throws, the
        // activation event is attempted again on the next start.
        val context = context ?: return
        if (!isFirstActive(context)) return
        logMetaEvent(InternalAppsFlyerEvent.EVENT_ACTIVE.eventName)
        // Any non-empty stored value counts as done; isFirstActive only checks for emptiness.
        PreferenceUtils.saveString(context, MetaConstant.SP_NAME, MetaConstant.SP_KEY_META_ACTIVE, "active")
    }

    private fun isFirstActive(application: Application): Boolean {
        m__m?.let { runtimeDirector ->
            if (runtimeDirector.isRedirect(9)) {
                return runtimeDirector.invocationDispatch(9, this, application) as Boolean
            }
        }

        // 未写入过激活标记即视为首次激活
        return try {
            PreferenceUtils.getString(application, MetaConstant.SP_NAME, MetaConstant.SP_KEY_META_ACTIVE).isNullOrEmpty()
        } catch (e: Exception) {
            MetaLogUtil.e("Error in reading meta active status: ${e.message}", MetaConstant.STAGE_LOG_EVENT_FAILED)
            // A read error counts as not first, so the activation event is skipped rather than
            // sent twice.
            false
        }
    }

    private fun logCachedEvents() {
        m__m?.let { runtimeDirector ->
            if (runtimeDirector.isRedirect(10)) {
                runtimeDirector.invocationDispatch(10, this, *ArrayHelper.EMPTY)
                return
            }
        }

        if (cachedEvents.isEmpty()) return
        // Copies and clears the queue before looping, so the loop works on a fixed snapshot.
        val events = cachedEvents.toList()
        cachedEvents.clear()
        MetaLogUtil.i("Flush ${events.size} cached meta events")
        for (eventName in events) {
            logMetaEvent(eventName)
        }
    }

    private fun readBuildTimeEnable(context: Application): Boolean? {
        m__m?.let { runtimeDirector ->
            if (runtimeDirector.isRedirect(11)) {
                return runtimeDirector.invocationDispatch(11, this, context) as Boolean?
            }
        }
        
        try {
            // GET_META_DATA is needed for applicationInfo.metaData to be filled in.
            val applicationInfo: ApplicationInfo = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            val metaData: Bundle? = applicationInfo.metaData
            // A missing key returns null rather than false, which makes initMeta disable the
            // module instead of passing false to the box config.
            if (metaData == null || !metaData.containsKey(MetaConstant.META_ENABLE)) {
                MetaLogUtil.d("meta config is not configured, combo will not take over meta app events")
                return null
            }

            val comboEnableStr = metaData.getString(MetaConstant.META_ENABLE)
            // comboEnableStr is null when the manifest value was stored as a boolean rather than a
            // string; getBoolean reads that form. A string value goes through parseBoolean, so only
            // "true" in any case enables, and "1" or "yes" give false.
            val comboEnable = if (comboEnableStr == null) {
                metaData.getBoolean(MetaConstant.META_ENABLE, false)
            } else {
                java.lang.Boolean.parseBoolean(comboEnableStr)
            }
            MetaLogUtil.i("Load meta module config success: $comboEnable", MetaConstant.STAGE_MODULE_CONFIG_LOAD_SUCCESS)
            return comboEnable
        } catch (e: Exception) {
            // Any exception falls through to return null, which is treated the same as a missing
            // key.
            MetaLogUtil.e("Unexpected error occurred while reading combo_meta_app_events_enable from AndroidManifest.xml", MetaConstant.STAGE_MODULE_CONFIG_LOAD_FAILED, e.message, -1)
        }
        return null
    }

}
