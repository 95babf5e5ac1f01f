package com.dalvivex.sdk.platform

import android.app.Activity
import android.os.Looper
import android.webkit.CookieManager
import com.android.billingclient.api.StandInStore
import com.dalvivex.sdk.platform.module.pay.GooglePay
import com.dalvivex.sdk.platform.module.pay.action.AbstractPayClient
import com.dalvivex.sdk.platform.module.pay.agegate.PaymentAgeValidator
import com.dalvivex.sdk.platform.module.pay.google.GoogleIABAgent
import com.landaRen.sdk.webview.MiHoYoWebview
import com.landaRen.sdk.webview.framework.activity.WebActivity
import com.landaren.combo.MHYCombo
import com.landaren.combo.config.ConfigCenter
import com.torvinor.module.passport.platform.os.abtest.ABTestHandler
import com.torvinor.openapi.ComboApplication
import engine.PrintingEngine
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.PayEndpoints
import server.StandInServer
import system.ActivityManagerStandIn
import java.time.Duration

/** The game's side of the passport web tests: the SDK started against the stand-in server. */
class PassportWebGame {

    val server = StandInServer()

    /** What the game heard of its purchases. */
    val payResults = mutableListOf<String>()

    fun start() {
        System.setProperty(ConfigCenter.HOST_PROPERTY, server.url)
        ActivityManagerStandIn.reset()
        MHYCombo.setTransferBridge(PrintingEngine(print = false))
        MHYCombo.init(RuntimeEnvironment.getApplication(), 2, "en")
        MHYCombo.invoke("login", "set_account", """{"uid":"1001","token":"gt-1001","account":"player"}""", -1)
        Robolectric.buildActivity(Activity::class.java).setup()
        System.setProperty(StandInStore.PRODUCTS_PROPERTY, "gem_60:990000:USD:60 Gems")
    }

    /** The game buys a product, and the pay server refuses its create order with [refusal]. */
    fun buyRefused(refusal: PayEndpoints.Refusal) {
        PayEndpoints.refusals["1001"] = refusal
        GooglePay.pay(
            ComboApplication.getCurrentActivity()!!, "gem_60", "1", "game-order-1", 99, "USD", null, "60 Gems",
            "https://game.example/notify", object : AbstractPayClient.PayResultCallback {
                override fun onSuccess(orderNo: String) { payResults.add("success $orderNo") }
                override fun onCancel(message: String) { payResults.add("cancel $message") }
                override fun onFailure(message: String, code: Int) { payResults.add("failure $code $message") }
            }
        )
    }

    /** Ends what a test may leave behind: the objects outlive a test. */
    fun stop() {
        PaymentAgeValidator.cancelDirectAgeGateFlow()
        PaymentAgeValidator.setAgeGateFlowCallback {}
        PayEndpoints.refusals.clear()
        System.clearProperty(StandInStore.PRODUCTS_PROPERTY)
        GoogleIABAgent.INSTANCE.destroy()
        ABTestHandler.jpAndKrVerifyTypeConfig = null
        listOf("payment_age_gate", "mdk_web_7", "mdk_web_8", "open_url_with_login_status").forEach { MiHoYoWebview.close(it) }
        settle()
        signOut()
        System.clearProperty(ConfigCenter.HOST_PROPERTY)
        runCatching { server.close() }
    }

    fun signOut() = MHYCombo.invoke("login", "logout", null, -1)

    /**
     * Lets the main thread, the network answers and the activity manager run: until [done] holds
     * (5 s at most), then a little more for what follows on the main thread.
     */
    fun settle(done: () -> Boolean = { true }) {
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) {
            step()
        }
        repeat(10) { step() }
    }

    private fun step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        ActivityManagerStandIn.drive()
        Thread.sleep(20)
    }

    /** The web page in front: its web view name and URL; null when none. */
    fun page(): Pair<String, String>? {
        val activity = ComboApplication.getCurrentActivity() as? WebActivity ?: return null
        return activity.name to activity.contentWebView.webView.url.orEmpty()
    }

    fun cookies(url: String): String = CookieManager.getInstance().getCookie(url).orEmpty()

    fun exchanges(): Int = server.requests.count { it.path == "/account/token/exchange" }
}
