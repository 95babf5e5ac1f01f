package com.landaRen.sdk.webview

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.landaRen.sdk.webview.common.system.software.broswer.UniCommandDispatcher
import com.landaRen.sdk.webview.common.utils.EngineMessageRelay
import com.landaRen.sdk.webview.framework.activity.WebActivity
import com.landaren.combo.MHYCombo
import com.landaren.combo.config.ComboProdConfig
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.idleMainUntil
import com.torvinor.openapi.ComboApplication
import engine.PrintingEngine
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.StandInServer
import system.ActivityManagerStandIn
import java.time.Duration

/** The game's side of the web view tests: the engine, its calls, and time passing. */
class WebViewGame {

    val engine = PrintingEngine(print = false)

    /** Intents that the SDK sent to other apps. */
    val outside = mutableListOf<Intent>()

    private val server = StandInServer()

    /** Starts the SDK against the stand-in server, with the prod config it serves. */
    fun start() {
        System.setProperty(ConfigCenter.HOST_PROPERTY, server.url)
        ActivityManagerStandIn.reset()
        EngineMessageRelay.unreachableDepth.set(0)
        EngineMessageRelay.pending.clear()
        MHYCombo.setTransferBridge(engine)
        MHYCombo.init(RuntimeEnvironment.getApplication(), 2, "en")
        Robolectric.buildActivity(Activity::class.java).setup()
        var loaded = false
        ConfigCenter.prodConfig().registerConfigReadyCallback(object : ComboProdConfig.IConfigReadyCallback {
            override fun onConfigReady() {
                loaded = true
            }
        })
        idleMainUntil { loaded }
    }

    /** Closes every web view that the test may have made; the facade outlives a test. */
    fun stop() {
        (names + (0..3).map { UniCommandDispatcher.LOAD_URL_NAME_PREFIX + it }).forEach { MiHoYoWebview.close(it) }
        settle()
        System.clearProperty(ConfigCenter.HOST_PROPERTY)
        server.close()
    }

    private val names = mutableSetOf<String>()

    /** Calls the web module and answers its reply to this call. */
    fun web(fn: String, params: String, index: Int = 1): JSONObject {
        names.add(JSONObject(params).optString("name"))
        MHYCombo.invoke("web", fn, params, index)
        return JSONObject(engine.received.last { it.method == "OnInvokeCallback" }.message)
    }

    /** init, load and show the named web view, and let its screen come up. */
    fun open(name: String, url: String = "https://example.test/$name"): WebActivity {
        web("init", """{"name":"$name"}""")
        web("load", """{"name":"$name","url":"$url"}""")
        web("show", """{"name":"$name"}""")
        settle()
        return ComboApplication.getCurrentActivity() as WebActivity
    }

    fun settle() {
        repeat(4) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            outside.addAll(ActivityManagerStandIn.drive())
        }
    }

    fun received(gameObject: String, method: String): List<String> =
        engine.received.filter { it.gameObject == gameObject && it.method == method }.map { it.message }
}
