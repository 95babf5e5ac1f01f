/*
 * Starts the SDK for the attribution tests as a new process would. start first resets, by
 * reflection, the process-wide handlers and the outside SDK objects. It then points the host at
 * the server, installs the engine, initialises Facebook, initialises MHYCombo and turns the main
 * looper until the prod config reports ready. login goes through the login module's set_account,
 * while signIn only writes SDKData. The four list getters expose the calls each SDK recorded, and
 * stop clears the host property and closes the server.
 */
package com.landaren.combo.attribution

import android.app.Application
import com.appsflyer.AppsFlyerLib
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.landaren.aerial.core.Aerial
import com.landaren.combo.MHYCombo
import com.landaren.combo.attribution.appsFlyer.AppsFlyerHandler
import com.landaren.combo.attribution.meta.MetaAppEventsHandler
import com.landaren.combo.attribution.tiktok.TikTokHandler
import com.landaren.combo.config.ComboProdConfig
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.devicefingerprint.DeviceFPProxy
import com.landaren.combo.idleMainUntil
import com.tiktok.TikTokBusinessSdk
import com.torvinor.module.platform.data.SDKData
import engine.PrintingEngine
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import server.StandInServer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Starts the SDK as a fresh process would: the attribution handlers and the outside SDKs behind
 * them are process-wide objects, so their state is set back first.
 */
class AttributionFixture {

    val engine = PrintingEngine(print = false)
    val server = StandInServer()
    val application get() = RuntimeEnvironment.getApplication() as Application

    /**
     * Getters, read fresh each time; reset empties these lists, so they show only calls made since
     * the last start.
     */
    val appsFlyer: List<String> get() = AppsFlyerLib.getInstance().sent
    val meta: List<String> get() = AppEventsLogger.sent
    val tiktok: List<String> get() = TikTokBusinessSdk.sent
    val aerial: List<String> get() = Aerial.getInstance().sent

    fun start(env: Int = 2) {
        reset()
        System.setProperty(ConfigCenter.HOST_PROPERTY, server.url)
        MHYCombo.setTransferBridge(engine)
        // The game's part: it initialises the Facebook SDK itself.
        FacebookSdk.sdkInitialize(application)
        MHYCombo.init(application, env, "en")
        var ready = false
        ConfigCenter.prodConfig().registerConfigReadyCallback(object : ComboProdConfig.IConfigReadyCallback {
            override fun onConfigReady() {
                ready = true
            }
        })
        // If the callback never fires, idleMainUntil returns after its 5 s default without
        // failing, and the test goes on with the config not ready.
        idleMainUntil { ready }
    }

    /** The game sets the account through the login module, then its role. */
    fun login(uid: String = "100200", roleId: String = "r-1") {
        // The token is built from the uid, for example "t-100200".
        MHYCombo.invoke("login", "set_account", JSONObject().put("uid", uid).put("token", "t-$uid").put("account", "player").toString(), -1)
        SDKData.getInstance().gameData.roleId = roleId
    }

    /** Only the session data says who is signed in; the login module is not told. */
    fun signIn(openId: String = "100200", roleId: String = "r-1") {
        // Replaces the whole UserData with one where only openId is set.
        SDKData.getInstance().userData = SDKData.UserData().apply { this.openId = openId }
        SDKData.getInstance().gameData.roleId = roleId
    }

    fun stop() {
        System.clearProperty(ConfigCenter.HOST_PROPERTY)
        server.close()
    }

    private fun reset() {
        SDKData.getInstance().userData = null
        SDKData.getInstance().gameData.roleId = ""
        // Fields are reached by name, so renaming one in AttributionModule makes getDeclaredField
        // throw NoSuchFieldException here. The area goes back to "cn".
        AttributionModule.apply {
            set("appId", "")
            set("env", "")
            set("area", "cn")
            set("onAttributionInit", null)
            // These atomics are reset in place, while isFirstReport just below is replaced with a
            // new AtomicBoolean(true).
            get<AtomicInteger>("enable").set(0)
            get<AtomicBoolean>("isGameInit").set(false)
            get<AtomicBoolean>("isInitAerial").set(false)
            set("isFirstReport", AtomicBoolean(true))
            cps = ""
            set("registerCps", "")
        }
        MetaAppEventsHandler.apply {
            listOf("isMetaInited", "isMetaDisabled", "isLoggedOut", "isMetaStartInvoked").forEach { set(it, false) }
            listOf("pendingConsent", "context", "buildTimeEnable").forEach { set(it, null) }
            get<MutableList<*>>("cachedEvents").clear()
        }
        TikTokHandler.apply {
            set("state", TikTokHandler.State.NOT_CONFIGURED)
            get<ArrayDeque<*>>("cachedEvents").clear()
            listOf("config", "context").forEach { set(it, null) }
            listOf("consentGranted", "retryAttempted").forEach { set(it, false) }
            env = ""
        }
        AppsFlyerHandler.set("context", null)
        AppsFlyerLib.getInstance().apply {
            set("devKey", null)
            listOf("isStarted", "isStopped", "isDebugLog").forEach { set(it, false) }
            sent.clear()
        }
        Aerial.getInstance().apply {
            listOf("config", "h5LogReporter", "tracker").forEach { set(it, null) }
            listOf("disabled", "tracked").forEach { set(it, false) }
            // Each of these fields is cleared if it is a list or a map; a field of any other type
            // is left as it is.
            listOf("pending", "providerValues", "whiteListValues").forEach { get<Any>(it).let { v -> (v as? MutableList<*>)?.clear(); (v as? MutableMap<*, *>)?.clear() } }
            sent.clear()
        }
        // The !! fails setup if DeviceFPProxy has no instance.
        DeviceFPProxy.getInstance()!!.get<MutableList<*>>("listeners").clear()
        FacebookSdk.set("applicationId", null)
        AppEventsLogger.sent.clear()
        TikTokBusinessSdk.set("config", null)
        TikTokBusinessSdk.sent.clear()
    }

    private fun Any.set(name: String, value: Any?) {
        // Only fields declared on the receiver's own class are found; an inherited field or a
        // wrong name throws NoSuchFieldException.
        javaClass.getDeclaredField(name).apply { isAccessible = true }.set(this, value)
    }

    /**
     * The cast is unchecked, so a wrong T only fails later, as a ClassCastException where the
     * value is used.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> Any.get(name: String): T = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T
}
