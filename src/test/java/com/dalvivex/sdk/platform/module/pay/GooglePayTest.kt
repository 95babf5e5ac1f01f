/*
 * Runs GooglePay.pay end to end against StandInServer and StandInStore, writing each result
 * callback into results as text such as "failure -999 Product information could not be found".
 * start signs in uid 1001, brings a plain Activity to the front through ActivityManagerStandIn and
 * waits until the production config turns enable_google_cancel_callback on. buy calls pay from the
 * current activity and idles until the first result arrives. endWith skips the purchase and hands
 * one error straight to GooglePayClient.handlePayFlowError on a new activity. It then answers the
 * dialog that error shows, if any, and checks that exactly one result was added and that the
 * activity is finishing.
 */
package com.dalvivex.sdk.platform.module.pay

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.StandInStore
import com.dalvivex.sdk.platform.SdkActivity
import com.dalvivex.sdk.platform.common.OSException
import com.dalvivex.sdk.platform.module.pay.action.AbstractPayClient
import com.dalvivex.sdk.platform.module.pay.google.GoogleIABAgent
import com.dalvivex.sdk.platform.module.pay.google.core.GooglePayClient
import com.landaRen.support.http.APIException
import com.landaren.combo.MHYCombo
import com.landaren.combo.config.ConfigCenter
import com.torvinor.openapi.ComboApplication
import engine.PrintingEngine
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import server.PayEndpoints
import server.StandInServer
import system.ActivityManagerStandIn
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GooglePayTest {

    private val server = StandInServer()
    /**
     * Each outcome is stored as one line: "success <order no>", "cancel <message>" or "failure
     * <code> <message>", so tests compare whole lists.
     */
    private val results = mutableListOf<String>()
    private val callback = object : AbstractPayClient.PayResultCallback {
        override fun onSuccess(orderNo: String) { results.add("success $orderNo") }
        override fun onCancel(message: String) { results.add("cancel $message") }
        override fun onFailure(message: String, code: Int) { results.add("failure $code $message") }
    }

    @Before
    fun start() {
        System.setProperty(ConfigCenter.HOST_PROPERTY, server.url)
        System.setProperty(StandInStore.PRODUCTS_PROPERTY, "gem_60:990000:USD:60 Gems")
        ActivityManagerStandIn.reset()
        val application = RuntimeEnvironment.getApplication()
        MHYCombo.setTransferBridge(PrintingEngine(print = false))
        MHYCombo.init(application, 2, "en")
        // Starting an activity through the application and driving the activity manager gives
        // ComboApplication a current activity, which buy dereferences with !!.
        application.startActivity(Intent(application, Activity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        ActivityManagerStandIn.drive()
        MHYCombo.invoke("login", "set_account", """{"uid":"1001","token":"tk-1001","account":"player"}""", -1)
        // The cancel outcomes below need this config flag on, so start waits up to 8 s for the
        // config fetch to deliver it.
        idleUntil { ConfigCenter.prodConfig().config["enable_google_cancel_callback"] == true }
    }

    @After
    fun stop() {
        // These objects are static and outlive a test, so each is cleared, destroyed or signed out
        // before the next one.
        StandInStore.purchaseAnswer = null
        PayEndpoints.refusals.clear()
        GoogleIABAgent.INSTANCE.destroy()
        System.clearProperty(StandInStore.PRODUCTS_PROPERTY)
        MHYCombo.invoke("login", "logout", null, -1)
        server.close()
    }

    @Test
    fun aPurchaseOpensThePayScreenCreatesAnOrderAndTheUnpaidStoreEndsItInACancel() {
        buy("gem_60")

        // With no purchaseAnswer the store hands back no purchase, and the flow ends in this
        // user-canceled message; the order was still created but never finished.
        assertEquals(listOf("cancel Launching billing failed | user canceled"), results)
        // single fails unless exactly one create-order request was sent; its body must carry the
        // product, the amount 99 and the signed-in uid.
        val order = JSONObject(server.requests.single { it.path == PayEndpoints.CREATE_ORDER }.body)
        assertEquals("gem_60", order.getString("goods_id"))
        assertEquals(99, order.getInt("amount"))
        assertEquals("1001", order.getString("uid"))
        assertTrue(server.requests.none { it.path == PayEndpoints.FINISH_ORDER })
    }

    @Test
    fun aPaidPurchaseIsVerifiedConsumedAndEndsWithTheOrderNumber() {
        StandInStore.purchaseAnswer = { productId ->
            Purchase(Purchase.json("GPA.7", "com.landaren.combo", listOf(productId), "token-7", 1L), "sig")
        }

        buy("gem_60")

        // The success result must carry the same order number that the finish-order request sent.
        val orderNo = JSONObject(server.requests.single { it.path == PayEndpoints.FINISH_ORDER }.body).getString("order_no")
        assertEquals(listOf("success $orderNo"), results)
        assertTrue(StandInStore.consumed.contains("token-7"))
    }

    @Test
    fun aProductTheStoreDoesNotKnowFailsWithoutAnOrder() {
        // The store does not list no_such_gem, so pay fails with -999 before any create-order
        // request goes out.
        buy("no_such_gem")

        assertEquals(listOf("failure -999 Product information could not be found"), results)
        assertTrue(server.requests.none { it.path == PayEndpoints.CREATE_ORDER })
    }

    @Test
    fun payFlowErrorsEndAsTheirBranchSays() {
        // A risky purchase: the one-button dialog, whose button cancels.
        endWith(APIException(APIException.PAY_RISK, "risky purchase")) {
            val dialog = ShadowDialog.getLatestDialog()
            findButton(dialog.window!!.decorView)!!.performClick()
        }
        // A refused token: the token dialog, whose button cancels.
        endWith(APIException(APIException.TOKEN_INVALID, "token expired")) {
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        // A user cancel, with enable_google_cancel_callback on.
        endWith(OSException(BillingClient.BillingResponseCode.USER_CANCELED, "Launching billing failed | user canceled")) {}
        // Any other refusal: a failure with the server's code.
        endWith(APIException(-1001, "goods_id is required")) {}

        // Risk, token and user-cancel errors end as cancels; the last, unmatched code keeps its
        // own code and message in a failure.
        assertEquals(
            listOf(
                "cancel risky purchase", "cancel token expired",
                "cancel Launching billing failed | user canceled", "failure -1001 goods_id is required"
            ),
            results
        )
    }

    @Test
    fun aCreateOrderRefusedForParentalConsentLoadsTheTicketAndEndsInACancel() {
        // Refusals are keyed by uid, so only this account's create order is refused.
        PayEndpoints.refusals["1001"] = PayEndpoints.Refusal(APIException.AGE_GATE_NEED_VPC)

        buy("gem_60")
        // The flow opens an SdkActivity; the test waits until it is no longer in front before
        // checking results.
        idleUntil { ComboApplication.getCurrentActivity() !is SdkActivity }

        assertEquals(listOf("cancel parental consent needed"), results)
        val ticket = JSONObject(server.requests.single { it.path == PayEndpoints.AGE_TICKET }.body)
        // The ticket payload joins the uid and the game order id: age-gate.1001.game-order-1.
        assertEquals("age-gate.1001.game-order-1", ticket.getString("payload"))
        assertFalse(ComboApplication.getCurrentActivity() is SdkActivity)
    }

    private fun endWith(error: Throwable, answer: () -> Unit) {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val client = GooglePayClient().apply { setResultCallback(callback) }
        val before = results.size
        // The error is handled on a fresh activity; the idle after it lets the dialog show, and
        // the idle after answer lets the click's result and finish run.
        client.handlePayFlowError(activity, error)
        shadowOf(Looper.getMainLooper()).idle()
        answer()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(before + 1, results.size)
        assertTrue(activity.isFinishing)
    }

    /**
     * Depth-first search of the dialog's view tree for the first Button, for dialogs that do not
     * expose their buttons as an AlertDialog does.
     */
    private fun findButton(view: View): Button? = when (view) {
        is Button -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findButton(view.getChildAt(it)) }
        else -> null
    }

    private fun buy(productId: String) {
        // The product id doubles as the product title passed to pay.
        GooglePay.pay(
            ComboApplication.getCurrentActivity()!!, productId, "1", "game-order-1", 99, "USD", null,
            productId, "https://game.example/notify", callback
        )
        idleUntil { results.isNotEmpty() }
    }

    /**
     * Each round moves the looper clock 50 ms, drives the activity manager so started activities
     * come forward, and sleeps 10 ms, for up to 8000 ms of real time.
     */
    private fun idleUntil(timeoutMillis: Long = 8000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            ActivityManagerStandIn.drive()
            Thread.sleep(10)
        }
    }
}
