/*
 * Checks GoogleOrderFinish.selectFinish, which takes an order with a store purchase attached, has
 * the pay server verify it and then consumes the purchase. Each test creates a real order through
 * PayModel against StandInServer as uid 1001 and attaches a Purchase with
 * GoogleOrderUtils.acquireGoogleApart. It then runs finish, which subscribes on the io scheduler
 * and polls the main looper until a result arrives or 5 s pass. StandInStore.consumed shows
 * whether the purchase token was consumed, and server.requests shows what reached the finish-order
 * endpoint.
 */
package com.dalvivex.sdk.platform.module.pay

import android.os.Looper
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.StandInStore
import com.dalvivex.sdk.platform.common.utils.BusinessDataReportClient
import com.dalvivex.sdk.platform.common.utils.GoogleOrderUtils
import com.dalvivex.sdk.platform.constants.PayPlat
import com.dalvivex.sdk.platform.constants.Scene
import com.dalvivex.sdk.platform.entity.GoogleOrder
import com.dalvivex.sdk.platform.module.pay.google.GoogleIABAgent
import com.dalvivex.sdk.platform.module.pay.google.GoogleOrderFinish
import com.landaRen.support.http.APIException
import com.landaren.combo.MHYCombo
import com.landaren.combo.config.ConfigCenter
import engine.PrintingEngine
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rx.schedulers.Schedulers
import server.PayEndpoints
import server.StandInServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GoogleOrderFinishTest {

    private val server = StandInServer()
    private val agent = GoogleIABAgent.INSTANCE

    @Before
    fun start() {
        System.setProperty(ConfigCenter.HOST_PROPERTY, server.url)
        MHYCombo.setTransferBridge(PrintingEngine(print = false))
        MHYCombo.init(RuntimeEnvironment.getApplication(), 2, "en")
        // The signed-in account supplies the uid and token that createOrder sends; the third test
        // logs out to see the refusal.
        MHYCombo.invoke("login", "set_account", """{"uid":"1001","token":"tk-1001","account":"player"}""", -1)
    }

    @After
    fun stop() {
        // purchaseAnswer is static on StandInStore, so it is reset here or it would answer
        // purchases in later tests.
        StandInStore.purchaseAnswer = null
        agent.destroy()
        MHYCombo.invoke("login", "logout", null, -1)
        server.close()
    }

    @Test
    fun aPaidOrderIsVerifiedByThePayServerThenConsumed() {
        val order = createOrder("gem_60")
        // The purchase carries the order's own product id, so the pay server's check of the
        // product matches.
        StandInStore.purchaseAnswer = { productId ->
            Purchase(Purchase.json("GPA.1", "com.landaren.combo", listOf(productId), "token-gem", 1L), "sig")
        }
        // The purchase is built from the same lambda the store would use, then attached to the
        // order before finishing.
        GoogleOrderUtils.acquireGoogleApart(order, GoogleOrderUtils.input(StandInStore.purchaseAnswer!!("gem_60")!!))

        val result = finish(order)

        assertEquals(true, result.getOrNull())
        assertTrue(StandInStore.consumed.contains("token-gem"))
        // single fails unless exactly one finish-order request was sent, and the body must name
        // this order's number.
        val verify = server.requests.single { it.path == PayEndpoints.FINISH_ORDER }
        assertTrue(verify.body.contains(order.orderNo!!))
    }

    @Test
    fun aPurchaseOfAnotherProductIsRefusedAndNotConsumed() {
        val order = createOrder("gem_60")
        // The order is for gem_60 but the attached purchase is for gem_300: the finish must fail
        // with code -1103 and leave token-other unconsumed.
        GoogleOrderUtils.acquireGoogleApart(
            order,
            GoogleOrderUtils.input(Purchase(Purchase.json("GPA.2", "com.landaren.combo", listOf("gem_300"), "token-other", 1L), "sig"))
        )

        val error = finish(order).exceptionOrNull()

        assertTrue(error is APIException)
        assertEquals(-1103, (error as APIException).code)
        assertFalse(StandInStore.consumed.contains("token-other"))
    }

    @Test
    fun aSignedOutPlayerGetsNoOrderAndATokenRefusal() {
        MHYCombo.invoke("login", "logout", null, -1)
        val model = PayModel()
        // toBlocking().single() waits on this thread for the one answer; the order request is
        // still answered with a body, whose retCode carries the refusal.
        val answer = model.createOrder(params(model, "gem_60"), null).toBlocking().single().body!!

        assertEquals(APIException.TOKEN_INVALID, answer.retCode)
    }

    /**
     * The same fixed arguments for every order: game order id game-order-1, amount 99 in USD and
     * the product id given; the empty strings are passed unchanged.
     */
    private fun params(model: PayModel, productId: String) = model.getCreateOrderParams(
        "US", "game-order-1", PayPlat.GooglePlay.getDisplayName(), "", "USD", 99, productId, "60 Gems",
        "https://game.example/notify", "", "", ""
    )

    private fun createOrder(productId: String): GoogleOrder {
        val model = PayModel()
        // data!! fails the test at once if the server refused the order instead of creating it.
        val entity = model.createOrder(params(model, productId), null).toBlocking().single().body!!.data!!
        entity.productId = productId
        entity.productType = "1"
        return GoogleOrderUtils.input(entity)
    }

    private fun finish(order: GoogleOrder): Result<Boolean> {
        var result: Result<Boolean>? = null
        // The request is started on the io scheduler while this thread keeps the main looper
        // running, since parts of the work may be posted to it.
        GoogleOrderFinish(BusinessDataReportClient("Pay"), Scene.Pay, null, false, order.productId)
            .selectFinish(agent, order, false)
            .subscribeOn(Schedulers.io())
            .subscribe({ result = Result.success(it) }, { result = Result.failure(it) })
        val end = System.currentTimeMillis() + 5000
        while (result == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
        // A timeout becomes a failure carrying AssertionError("no answer"), so callers see a plain
        // failed Result instead of waiting forever.
        return result ?: Result.failure(AssertionError("no answer"))
    }
}
