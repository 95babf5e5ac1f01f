/*
 * Exercises GoogleIABAgent.INSTANCE and its request objects against StandInStore, whose product
 * list comes from a system property set before each test. Each request exposes an observable that
 * the test subscribes to before it hands the request to the agent. Answers arrive through the main
 * looper, so the tests poll it with idleUntil until the subscribed values are filled. The agent is
 * a singleton shared by all tests, so stop calls destroy on it and clears the product property.
 * GoogleStartConnect is tested on its own with FailingClient, which never connects, to observe its
 * reconnect delay.
 */
package com.dalvivex.sdk.platform.module.pay

import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.StandInStore
import com.dalvivex.sdk.platform.module.pay.google.GoogleIABAgent
import com.dalvivex.sdk.platform.module.pay.google.base.GoogleAcknowledge
import com.dalvivex.sdk.platform.module.pay.google.base.GoogleQueryProductDetail
import com.dalvivex.sdk.platform.module.pay.google.base.GoogleQueryPurchase
import com.dalvivex.sdk.platform.module.pay.google.base.GoogleStartConnect
import com.dalvivex.sdk.platform.module.pay.google.compat.ProductDetailCompat
import com.landaren.combo.MHYCombo
import com.landaren.combo.config.ConfigCenter
import engine.PrintingEngine
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.StandInServer
import java.time.Duration
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class GoogleIABAgentTest {

    private val server = StandInServer()
    /**
     * One instance for the whole JVM: state left by one test is seen by the next unless stop
     * destroys it.
     */
    private val agent = GoogleIABAgent.INSTANCE

    @Before
    fun start() {
        System.setProperty(ConfigCenter.HOST_PROPERTY, server.url)
        // A single colon-separated listing; the product query test reads back its currency and
        // title, and any other id is unknown to the store.
        System.setProperty(StandInStore.PRODUCTS_PROPERTY, "gem_60:990000:USD:60 Gems")
        MHYCombo.setTransferBridge(PrintingEngine(print = false))
        MHYCombo.init(RuntimeEnvironment.getApplication(), 2, "en")
    }

    @After
    fun stop() {
        agent.destroy()
        System.clearProperty(StandInStore.PRODUCTS_PROPERTY)
        server.close()
    }

    @Test
    fun callbacksWaitForSetupThenRunOnceOnAReadyClient() {
        val seen = mutableListOf<Boolean>()
        agent.ensureConnected().subscribe { seen.add(it.isReady) }
        agent.ensureConnected().subscribe { seen.add(it.isReady) }
        assertTrue(seen.isEmpty())

        // Running the queued main-thread work finishes setup, and each waiting subscriber then
        // gets the ready client exactly once: two subscribers give [true, true], and a repeat
        // delivery would make the list longer.
        idle()

        assertEquals(listOf(true, true), seen)
        assertEquals(GoogleIABAgent.BillingProgram.GPB, agent.readyProgram)
    }

    @Test
    fun aFailedSetupReconnectsWithAGrowingDelay() {
        val connect = GoogleStartConnect()
        val client = FailingClient()
        var called = 0
        // connect starts the first attempt on FailingClient; the test expects this callback to
        // have run exactly once by the time the retry has happened.
        connect.connect(client) { called++ }
        // FailingClient never calls its listener, so this hand-fed ERROR result is the only setup
        // answer and is what starts the retry.
        connect.onBillingSetupFinished(
            com.android.billingclient.api.BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.ERROR).build()
        )

        val end = System.currentTimeMillis() + 5000
        // This loop polls on the real clock, without idling the looper, for up to 5 s until the
        // retry's second startConnection has been counted.
        while (client.starts < 2 && System.currentTimeMillis() < end) Thread.sleep(10)

        assertEquals(1, called)
        assertEquals(2, client.starts)
        // After one failure the delay doubles: an originalInterval of 5000 ms becomes 10000 ms,
        // which the next line pins.
        idleUntil { connect.interval == 2 * connect.originalInterval }
        assertEquals(10_000L, connect.interval)
    }

    @Test
    fun productQueryAnswersTheStoreListingAndNothingForAnUnknownId() {
        var known: Map<String, ProductDetailCompat>? = null
        var unknown: Map<String, ProductDetailCompat>? = null
        // Subscribing to the result before queryProductDetails is called makes sure the answer
        // cannot arrive before anyone listens.
        GoogleQueryProductDetail("gem_60", "1").also { query ->
            query.getSkuWithSkuDetails().subscribe { known = it }
            agent.queryProductDetails(query)
        }
        GoogleQueryProductDetail("no_such_thing", "1").also { query ->
            query.getSkuWithSkuDetails().subscribe { unknown = it }
            agent.queryProductDetails(query)
        }
        idleUntil { known != null && unknown != null }

        val gem = known!!.getValue("gem_60")
        assertEquals("USD", gem.priceCurrencyCode)
        assertEquals("60 Gems", gem.title)
        // An unknown id must answer an empty map, not stay null; otherwise idleUntil times out and
        // known or unknown is still null at the asserts.
        assertEquals(emptyMap<String, ProductDetailCompat>(), unknown)
    }

    @Test
    fun countryOfflinePurchasesAndConsumeGoThroughTheConnection() {
        var country: String? = null
        // The three requests below are issued together and share the agent's connection; idleUntil
        // waits until all three have answered.
        agent.queryBillingCountry().subscribe { country = it }
        var held: List<*>? = null
        GoogleQueryPurchase().also { query ->
            query.getPurchases().subscribe { held = it }
            agent.queryPurchasesOffline(query)
        }
        var consumed: Boolean? = null
        GoogleAcknowledge("token-1", consume = true).also { acknowledge ->
            acknowledge.getResult().subscribe { consumed = it }
            agent.ackConsume(acknowledge)
        }
        idleUntil { country != null && held != null && consumed != null }

        // The billing country that comes back equals the country of the JVM's default locale.
        assertEquals(Locale.getDefault().country, country)
        assertEquals(emptyList<Any>(), held)
        assertEquals(true, consumed)
        // StandInStore.consumed records the tokens the agent sent to consume, so this proves the
        // consume reached the store.
        assertTrue(StandInStore.consumed.contains("token-1"))
    }

    @Test
    fun rebuildsSwitchTheReadyProgram() {
        var rebuilt: BillingClient? = null
        agent.rebuildForExternalOffer { rebuilt = it }
        // Right after asking for a rebuild, and before the looper runs, readyProgram is null: no
        // program counts as ready while the new client connects.
        assertEquals(null, agent.readyProgram)
        idleUntil { rebuilt != null }
        assertEquals(GoogleIABAgent.BillingProgram.EXTERNAL_OFFER, agent.readyProgram)

        rebuilt = null
        // A second rebuild on the same agent switches the ready program back from EXTERNAL_OFFER
        // to GPB and hands over a connected client.
        agent.rebuildForStandardGpb { rebuilt = it }
        idleUntil { rebuilt != null }
        assertEquals(GoogleIABAgent.BillingProgram.GPB, agent.readyProgram)
        assertTrue(rebuilt!!.isReady)
    }

    /**
     * idle runs only the tasks already due and does not move the clock; the delayed work below
     * needs idleUntil.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Each round moves the looper clock on by 100 ms and sleeps 10 ms of real time, so within 5000
     * ms of wall time it can cover far more than 5 s of delayed tasks, and it stops early once
     * done holds.
     */
    private fun idleUntil(timeoutMillis: Long = 5000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    /** A store connection whose setup never succeeds, counting its connection attempts. */
    private class FailingClient : BillingClient() {
        /**
         * Volatile so that the test thread's polling loop sees the counts made by whichever thread
         * runs the retry.
         */
        @Volatile
        var starts = 0
        override val isReady = false
        override val connectionState = ConnectionState.DISCONNECTED
        /**
         * Only counts the attempt and never answers the listener, so setup never succeeds on its
         * own.
         */
        override fun startConnection(listener: com.android.billingclient.api.BillingClientStateListener) { starts++ }
        override fun endConnection() {}
        override fun getBillingConfigAsync(params: com.android.billingclient.api.GetBillingConfigParams, listener: com.android.billingclient.api.BillingConfigResponseListener) {}
        override fun queryProductDetailsAsync(params: com.android.billingclient.api.QueryProductDetailsParams, listener: com.android.billingclient.api.ProductDetailsResponseListener) {}
        override fun queryPurchasesAsync(params: com.android.billingclient.api.QueryPurchasesParams, listener: com.android.billingclient.api.PurchasesResponseListener) {}
        override fun launchBillingFlow(activity: android.app.Activity, params: com.android.billingclient.api.BillingFlowParams) =
            com.android.billingclient.api.BillingResult.newBuilder().build()
        override fun acknowledgePurchase(params: com.android.billingclient.api.AcknowledgePurchaseParams, listener: com.android.billingclient.api.AcknowledgePurchaseResponseListener) {}
        override fun consumeAsync(params: com.android.billingclient.api.ConsumeParams, listener: com.android.billingclient.api.ConsumeResponseListener) {}
        override fun showInAppMessages(activity: android.app.Activity, params: com.android.billingclient.api.InAppMessageParams, listener: com.android.billingclient.api.InAppMessageResponseListener) =
            com.android.billingclient.api.BillingResult.newBuilder().build()
    }
}
