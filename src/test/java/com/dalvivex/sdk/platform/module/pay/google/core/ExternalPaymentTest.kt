package com.dalvivex.sdk.platform.module.pay.google.core

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import com.android.billingclient.api.StandInPrograms
import com.android.billingclient.api.StandInStore
import com.dalvivex.sdk.platform.module.pay.GooglePay
import com.dalvivex.sdk.platform.module.pay.action.AbstractPayClient
import com.dalvivex.sdk.platform.module.pay.google.GoogleIABAgent
import com.dalvivex.sdk.platform.module.pay.webcheckout.ui.WebCheckoutOverlayWebView
import com.dalvivex.sdk.platform.module.pay.webcheckout.ui.WebCheckoutWebActivity
import com.landaren.combo.MHYCombo
import com.landaren.combo.common.ComboNetClient
import com.landaren.combo.config.ConfigCenter
import com.torvinor.openapi.ComboApplication
import engine.PrintingEngine
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.ConfigEndpoints
import server.CrossTokenEndpoints
import server.ExternalPayEndpoints
import server.PassportWebEndpoints
import server.PayEndpoints
import server.StandInServer
import system.ActivityManagerStandIn
import system.CheckoutPageStandIn
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ExternalPaymentTest {

    private val server = StandInServer()
    /**
     * getJSONObject hands back the nested object held in the shared ConfigEndpoints.configs, so
     * puts on box change the served config for later tests too; stop removes the keys tests add.
     */
    private val box = ConfigEndpoints.configs.getJSONObject("demo_global")
    private val results = mutableListOf<String>()
    /**
     * Intents that idleUntil collects from ActivityManagerStandIn.drive; the external routes are
     * checked by parsing the data URI of the single intent opened.
     */
    private val opened = mutableListOf<Intent>()
    /**
     * Each outcome becomes one string ("success <order>", "cancel <message>", "failure <code>
     * <message>"), which the tests compare exactly.
     */
    private val callback = object : AbstractPayClient.PayResultCallback {
        override fun onSuccess(orderNo: String) { results.add("success $orderNo") }
        override fun onCancel(message: String) { results.add("cancel $message") }
        override fun onFailure(message: String, code: Int) { results.add("failure $code $message") }
    }

    @Before
    fun start() {
        System.setProperty("combo.host", server.url)
        System.setProperty(StandInStore.PRODUCTS_PROPERTY, "gem_60:990000:USD:60 Gems")
        box.put("enable_web_checkout", JSONObject().put("enabled", true).put("timeout_seconds", 1))
        ActivityManagerStandIn.reset()
        val application = RuntimeEnvironment.getApplication()
        MHYCombo.setTransferBridge(PrintingEngine(print = false))
        MHYCombo.init(application, 2, "en")
        // Starting and driving a plain activity gives the SDK a current activity, which buy needs
        // because it reads getCurrentActivity() with a non-null assertion.
        application.startActivity(Intent(application, Activity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        ActivityManagerStandIn.drive()
        // Sets a logged-in account for the whole test; stop logs it out.
        MHYCombo.invoke("login", "set_account", """{"uid":"1001","token":"tk-1001","account":"player"}""", -1)
        idleUntil { ConfigCenter.prodConfig().config["enable_web_checkout"] != null }
    }

    @After
    fun stop() {
        box.remove("enable_web_checkout")
        box.remove("enable_billing_programs")
        ExternalPayEndpoints.payPlats = null
        System.clearProperty(StandInPrograms.UNAVAILABLE_PROPERTY)
        System.clearProperty(StandInStore.PRODUCTS_PROPERTY)
        GoogleIABAgent.INSTANCE.destroy()
        MHYCombo.invoke("login", "logout", null, -1)
        server.close()
    }

    @Test
    fun theRoutingTableSendsEachPayPlatAnswerItsWay() {
        val standard = "cancel Launching billing failed | user canceled"
        val table = listOf(
            emptyList<String>() to standard,
            listOf("googleplay") to standard,
            listOf("google_external_offers") to "cancel launched external offer, pending payment",
            listOf("google_user_choice_billing") to "cancel launched cashier, pending payment",
            listOf("google_external_payments") to "cancel launched top-up center, pending payment",
            listOf("card", "paypal") to "checkout page",
            listOf("dana") to "checkout page"
        )
        // All rows share one session. A row that opens the checkout screen is closed with
        // closeWebview and waited out, so the next buy starts from the plain activity and not from
        // a checkout screen still on top.
        for ((plats, expected) in table) {
            ExternalPayEndpoints.payPlats = plats
            results.clear()
            // The checkout routes report no callback until the page closes, so the wait also ends
            // once the screen is up.
            buy { results.isNotEmpty() || checkoutScreen() != null }
            // results.single() also requires exactly one callback per purchase.
            val outcome = if (checkoutScreen() != null) "checkout page" else results.single()
            assertEquals("pay_plats $plats", expected, outcome)
            if (checkoutScreen() != null) {
                CheckoutPageStandIn.post("closeWebview")
                idleUntil { results.isNotEmpty() && checkoutScreen() == null }
            }
        }
    }

    @Test
    fun aFailedListAppPayPlatOrAnUnofferedProgramFallsBackToTheStandardPurchase() {
        // The store product has no currency: listAppPayPlat refuses the request.
        System.setProperty(StandInStore.PRODUCTS_PROPERTY, "gem_60:990000::60 Gems")
        buy { results.isNotEmpty() }
        assertEquals(listOf("cancel Launching billing failed | user canceled"), results)
        // No external order came before the fallback: the only order created was the standard one.
        assertEquals(listOf("googleplay"), orderPlats())

        // External offers and external payments that Play does not offer: the standard purchase.
        System.setProperty(StandInStore.PRODUCTS_PROPERTY, "gem_60:990000:USD:60 Gems")
        // With both programs marked unavailable, each plat must fall back without ever submitting
        // an external token.
        System.setProperty(StandInPrograms.UNAVAILABLE_PROPERTY, "3,4")
        for (plat in listOf("google_external_offers", "google_external_payments")) {
            ExternalPayEndpoints.payPlats = listOf(plat)
            results.clear()
            buy { results.isNotEmpty() }
            assertEquals(plat, listOf("cancel Launching billing failed | user canceled"), results)
        }
        assertTrue(server.requests.none { it.path == ExternalPayEndpoints.SUBMIT_TOKEN })

        // A Play error that is not in the fallback list (SERVICE_UNAVAILABLE) ends the payment.
        System.setProperty(StandInPrograms.UNAVAILABLE_PROPERTY, "3:2")
        ExternalPayEndpoints.payPlats = listOf("google_external_offers")
        results.clear()
        // Counted beforehand so the final check shows that the failing Play error created no
        // further order.
        val orders = orderPlats().size
        buy { results.isNotEmpty() }
        // The result string doubles as the assertion message, so a failure shows what was actually
        // delivered.
        assertTrue(results.single(), results.single().startsWith("failure "))
        assertEquals(orders, orderPlats().size)
    }

    @Test
    fun externalOffersSubmitPlaysTokenAndOpenTheTopUpCenterSignedIn() {
        ExternalPayEndpoints.payPlats = listOf("google_external_offers")
        buy { results.isNotEmpty() }

        assertEquals(listOf("cancel launched external offer, pending payment"), results)
        // single() also requires that the token was submitted exactly once.
        val submit = JSONObject(server.requests.single { it.path == ExternalPayEndpoints.SUBMIT_TOKEN }.body)
        assertEquals("google_external_offers", submit.getString("billing_option"))
        val page = Uri.parse(opened.single().dataString)
        val payload = JSONObject(page.getQueryParameter("google_external_offer")!!)
        // The page payload's intention_id maps on the server to the same raw token the SDK
        // submitted, and the token is also carried in the payload itself.
        assertEquals(submit.getString("raw_token"), ExternalPayEndpoints.intentions[payload.getString("intention_id")])
        assertEquals(submit.getString("raw_token"), payload.getJSONObject("google_external_token").getString("external_transaction_token"))
        // The ticket in the URL must be one the server issued; the test name's "signed in" rests
        // on this.
        assertTrue(CrossTokenEndpoints.tickets.containsKey(page.getQueryParameter("cross_ticket")))
    }

    @Test
    fun userChoiceBillingAndExternalPaymentsOpenTheirCashierAndTopUpCenter() {
        ExternalPayEndpoints.payPlats = listOf("google_user_choice_billing")
        buy { results.isNotEmpty() }
        assertEquals(listOf("cancel launched cashier, pending payment"), results)
        // The user-choice route sends its billing option inside the order request, not as a
        // separate submit-token request.
        val order = JSONObject(server.requests.last { it.path == PayEndpoints.CREATE_ORDER }.body)
        assertEquals("google_user_choice_billing", order.getJSONObject("external_token_payload").getString("billing_option"))
        val cashier = Uri.parse(opened.single().dataString)
        assertTrue(cashier.path!!.endsWith("/payment/global-platform/android-checkout/index.html"))
        val params = JSONObject(cashier.getQueryParameter("payment_params")!!)
        // The cashier is given a redirect ending in the combocashier back path, the same shape the
        // overlay test later feeds back.
        assertTrue(params.getString("redirect").endsWith("://combocashier/back"))

        ExternalPayEndpoints.payPlats = listOf("google_external_payments")
        results.clear()
        // Both lists are cleared so the single() calls below see only the second purchase.
        opened.clear()
        buy { results.isNotEmpty() }
        assertEquals(listOf("cancel launched top-up center, pending payment"), results)
        val submit = JSONObject(server.requests.single { it.path == ExternalPayEndpoints.SUBMIT_TOKEN }.body)
        assertEquals("google_external_payments", submit.getString("billing_option"))
        val topUp = Uri.parse(opened.single().dataString)
        assertEquals("/payment/demo/index.html", topUp.path)
    }

    @Test
    fun theCheckoutScreenLoadsThePageAndItsEventsReachThePayment() {
        ExternalPayEndpoints.payPlats = listOf("card", "paypal")
        // The page URL is set after the screen exists, so both are awaited.
        buy { checkoutScreen() != null && CheckoutPageStandIn.url() != null }
        val screen = checkoutScreen()!!
        val url = Uri.parse(CheckoutPageStandIn.url())
        assertTrue(url.path!!.endsWith(ExternalPayEndpoints.CHECKOUT_PAGE))
        val firstOrder = JSONObject(url.getQueryParameter("payment_params")!!).getString("order_no")
        // pay_plats reaches the page as a JSON array string, e.g. ["card","paypal"].
        assertEquals(JSONArray(listOf("card", "paypal")).toString(), url.getQueryParameter("pay_plats"))

        CheckoutPageStandIn.post("payReady")
        idle()
        // payReady is what makes the content's first child visible.
        assertEquals(View.VISIBLE, screen.window.decorView.findViewById<View>(android.R.id.content).let { content ->
            (content as android.view.ViewGroup).getChildAt(0).visibility
        })

        // The page's token ran out: a new order, whose token and number go back to the page.
        CheckoutPageStandIn.post("payJwtReload")
        idleUntil { CheckoutPageStandIn.lastSent()?.contains("payNewToken") == true }
        val sent = CheckoutPageStandIn.lastSent()!!
        // The sent text is a script call, onWebCheckoutMessage(<json>); cutting at the first "("
        // and last ")" leaves the JSON, whose data holds the new order.
        val newOrder = JSONObject(sent.substringAfter("onWebCheckoutMessage(").substringBeforeLast(")")).getJSONObject("data")
        assertEquals(0, newOrder.getInt("code"))
        assertTrue(newOrder.getString("order_no") != firstOrder)

        // A payment method's own page over the checkout page; its result goes to the page.
        CheckoutPageStandIn.post("loadUrl", JSONObject().put("url", server.url + ExternalPayEndpoints.METHOD_PAGE).put("is_action", true))
        idle()
        val overlay = findOverlay(screen.window.decorView)
        assertNotNull(overlay)
        val back = "torvinor://combocashier/back?redirect_result=paid&hyv_payment_id=card-1"
        // Calling the overlay's client directly acts as that page navigating to the redirect URL;
        // its query values must reach the checkout page.
        shadowOf(overlay!!.webView).webViewClient.shouldOverrideUrlLoading(overlay.webView, back)
        idle()
        assertTrue(CheckoutPageStandIn.lastSent()!!.contains("\"hyv_payment_id\":\"card-1\""))

        // paySuccess names the reissued order, and the success callback must carry that number and
        // finish the screen.
        CheckoutPageStandIn.post("paySuccess", JSONObject().put("order_id", newOrder.getString("order_no")))
        idleUntil { results.isNotEmpty() }
        assertEquals(listOf("success " + newOrder.getString("order_no")), results)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun aSilentPageOrAScriptErrorFallsBackAndAClosedPageCancels() {
        ExternalPayEndpoints.payPlats = listOf("card")
        // No payReady within timeout_seconds: the standard purchase.
        buy { results.isNotEmpty() }
        assertEquals(listOf("cancel Launching billing failed | user canceled"), results)
        // The card order is created first, then the googleplay order of the fallback that the 1
        // second timeout triggered.
        assertEquals(listOf("card", "googleplay"), orderPlats())

        results.clear()
        buy { checkoutScreen() != null }
        CheckoutPageStandIn.post("payJsException")
        idleUntil { results.isNotEmpty() }
        assertEquals(listOf("cancel Launching billing failed | user canceled"), results)

        results.clear()
        buy { checkoutScreen() != null }
        CheckoutPageStandIn.post("closeWebview")
        idleUntil { results.isNotEmpty() }
        // A closed page cancels with an empty message; the trailing space is where the message
        // would be.
        assertEquals(listOf("cancel "), results)
    }

    @Test
    fun aPageClosedBeforeTheTokenExchangeAnswersLoadsNothingAndKeepsNoLoginCookies() {
        // Cleared so the cookie check at the end sees only what this test could have set.
        CookieManager.getInstance().removeAllCookies(null)
        val exchange = CountDownLatch(1)
        // Holds the token exchange request for up to 5 seconds, until the latch opens, so the
        // screen can close while the exchange is still pending.
        ComboNetClient.addGlobalInterceptor { chain ->
            if (chain.request().url.encodedPath == PassportWebEndpoints.EXCHANGE_TOKENS) exchange.await(5, TimeUnit.SECONDS)
            chain.proceed(chain.request())
        }
        ExternalPayEndpoints.payPlats = listOf("card", "paypal")
        buy { checkoutScreen() != null }
        checkoutScreen()!!.onBackPressed()
        ActivityManagerStandIn.drive()
        // The exchange is released only after the back press and the activity teardown.
        exchange.countDown()
        // The condition is never true, so this always runs the full 2.5 seconds, giving the late
        // exchange answer time to arrive and be ignored.
        idleUntil(2500) { false }

        assertEquals(listOf("cancel "), results)
        assertTrue(orderPlats().none { it == "googleplay" })
        assertTrue(CookieManager.getInstance().getCookie(server.url).orEmpty().split("; ").none { it.startsWith("cookie_token_v2=ct.") })
    }

    @Test
    fun theBillingClientIsRebuiltEarlyForTheStoreCountrysProgram() {
        // A program rule for JP with the external_payments flow; the config is reloaded and
        // awaited so the agent can read it.
        box.put("enable_billing_programs", JSONArray().put(JSONObject().put("countries", JSONArray().put("JP")).put("flow", "external_payments")))
        ConfigCenter.loadProdConfig()
        idleUntil { ConfigCenter.prodConfig().config["enable_billing_programs"] != null }
        val locale = Locale.getDefault()
        // The default locale becomes JP to match the rule, and the finally block restores it for
        // other tests.
        Locale.setDefault(Locale("en", "JP"))
        try {
            val agent = GoogleIABAgent.INSTANCE
            agent.destroy()
            // Sets the private eagerResolutionFired flag back to false by reflection before
            // reconnecting; the test depends on that field name.
            GoogleIABAgent::class.java.getDeclaredField("eagerResolutionFired").apply { isAccessible = true }.set(agent, false)
            agent.ensureConnected().subscribe()
            idleUntil { agent.readyProgram == GoogleIABAgent.BillingProgram.EXTERNAL_PAYMENTS }
            assertEquals(GoogleIABAgent.BillingProgram.EXTERNAL_PAYMENTS, agent.readyProgram)
        } finally {
            Locale.setDefault(locale)
        }
    }

    /**
     * pay_plat of every create-order request, in the order the requests were made.
     */
    private fun orderPlats(): List<String> =
        server.requests.filter { it.path == PayEndpoints.CREATE_ORDER }.map { JSONObject(it.body).getString("pay_plat") }

    /**
     * A finishing checkout screen counts as gone, which is how waits notice it closing.
     */
    private fun checkoutScreen(): WebCheckoutWebActivity? =
        (ComboApplication.getCurrentActivity() as? WebCheckoutWebActivity)?.takeIf { !it.isFinishing }

    /**
     * Depth-first search of the view tree; returns the first overlay found, or null.
     */
    private fun findOverlay(view: View): WebCheckoutOverlayWebView? = when (view) {
        is WebCheckoutOverlayWebView -> view
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findOverlay(view.getChildAt(it)) }
        else -> null
    }

    /**
     * Always buys the same product, gem_60, from the current activity; until decides when the
     * following wait ends.
     */
    private fun buy(until: () -> Boolean) {
        GooglePay.pay(
            ComboApplication.getCurrentActivity()!!, "gem_60", "1", "game-order-1", 99, "USD", null,
            "gem_60", "https://game.example/notify", callback
        )
        idleUntil(until = until)
    }

    /**
     * The condition is never met, so this always runs 300 ms.
     */
    private fun idle() = idleUntil(300) { false }

    /**
     * Returns silently on timeout, leaving the caller's next assertion to report the failure. Each
     * round moves the looper clock 50 ms, drives activity starts and records opened intents. With
     * the default 8000 ms and a condition that never holds, it loops until 8 seconds of wall time
     * pass.
     */
    private fun idleUntil(timeoutMillis: Long = 8000, until: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!until() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            opened += ActivityManagerStandIn.drive()
            Thread.sleep(10)
        }
    }
}
