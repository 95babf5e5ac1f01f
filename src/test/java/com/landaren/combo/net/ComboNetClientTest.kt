/*
 * Exercises ComboNetClient against a local StandInServer. ConfigCenter.HOST_PROPERTY points the
 * host at the server before init, and after each test the property is cleared and the server
 * closed. Requests built from a url id or a plain url are sent in one of two ways. enqueue
 * delivers results to a callback, which tests wait for with idleMainUntil. executeCall and the Rx
 * adapter block until they have an answer. The tests cover the common headers, unwrapping of the
 * envelope's data, a global interceptor surviving a client rebuild, and which failure code each
 * kind of error maps to.
 */
package com.landaren.combo.net

import android.app.Application
import com.landaRen.support.http.APIException
import com.landaren.combo.MHYCombo
import com.landaren.combo.common.ComboNetClient
import com.landaren.combo.common.ComboResponseCallback
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.idleMainUntil
import com.landaren.combo.info.SDKInfo
import com.landaren.combo.net.rxadapter.HttpException
import com.landaren.combo.net.rxadapter.RxJavaObservableAdapter
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import server.StandInServer
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class ComboNetClientTest {

    private val server = StandInServer()

    /**
     * Receives the unwrapped data of a comboConfig reply. Tests read only
     * box_google_game_service_enable, which the server gives as "true" for demo_global.
     */
    class ProdConfig(val box_google_game_service_enable: String?)

    /** What a callback was told: the data, or the code and the failure. */
    private class Outcome<T> : ComboResponseCallback<T>() {
        // done turns true on success and on failure alike, so a wait on it ends whichever way the
        // request goes.
        var done = false
        var data: T? = null
        var code: Int? = null
        var error: Throwable? = null

        override fun onSuccess(response: T?) {
            data = response
            done = true
        }

        override fun onFailure(errCode: Int, t: Throwable) {
            code = errCode
            error = t
            done = true
        }
    }

    @Before
    fun start() {
        // Set before init so that requests built afterwards go to the local server.
        System.setProperty(ConfigCenter.HOST_PROPERTY, server.url)
        MHYCombo.init(RuntimeEnvironment.getApplication() as Application, 2, "en")
    }

    @After
    fun stop() {
        System.clearProperty(ConfigCenter.HOST_PROPERTY)
        server.close()
    }

    private fun configRequest() = ComboNetClient.default().requestWithUrlId("comboConfig")

    @Test
    fun urlIdRequestCarriesCommonHeadersAndUnwrapsData() {
        val outcome = object : ComboResponseCallback<ProdConfig>() {
            var data: ProdConfig? = null
            override fun onSuccess(response: ProdConfig?) { data = response }
            override fun onFailure(errCode: Int, t: Throwable) { throw AssertionError("failed: $errCode", t) }
        }
        // The app_id and game_biz queries let the server answer with data instead of the
        // "required" error. fullCommonHeader adds the x-rpc headers checked below.
        configRequest()
            .withRequestConfig { ComboNetClient.fullCommonHeader(it.queries("app_id" to "2", "game_biz" to "demo_global")) }
            .enqueue(outcome)
        idleMainUntil { outcome.data != null }

        assertEquals("true", outcome.data!!.box_google_game_service_enable)
        val headers = server.requests.last().headers
        assertEquals(SDKInfo.deviceId(), headers["x-rpc-device_id"])
        assertEquals("demo_global", headers["x-rpc-game_biz"])
        assertEquals("en", headers["x-rpc-language"])
        assertEquals("2.56.0", headers["x-rpc-combo_version"])
        assertEquals("true", headers["x-rpc-age_gate"])
        // The device fingerprint is checked only for its length, 32 characters.
        assertEquals(32, headers["x-rpc-device_fp"]!!.length)
    }

    @Test
    fun aGlobalInterceptorRunsOnTheDefaultClientAndOnARecreatedOne() {
        // Added once, but the header is expected on requests from both the default client and the
        // one newInstanceDueToKeepAlive builds.
        ComboNetClient.addGlobalInterceptor { chain ->
            chain.proceed(chain.request().newBuilder().header("x-global-interceptor", "1").build())
        }
        repeat(2) { round ->
            val outcome = Outcome<ProdConfig>()
            // The probe query carries the round number, so these two requests can be picked out
            // among all the server received.
            configRequest().withRequestConfig { it.queries("probe" to "$round") }.enqueue(outcome)
            idleMainUntil { outcome.done }
            ComboNetClient.newInstanceDueToKeepAlive()
        }

        val probes = server.requests.filter { it.query.containsKey("probe") }
        // Both rounds carry the header, so the interceptor still applies after the client is
        // recreated.
        assertEquals(listOf("1", "1"), probes.map { it.headers["x-global-interceptor"] })
    }

    @Test
    fun envelopeErrorsReachOnFailureWithTheirCode() {
        val refused = Outcome<ProdConfig>()
        // Without app_id and game_biz, the server's envelope refuses the request. The refusal
        // arrives as code -1 with an APIException holding the server's message.
        configRequest().enqueue(refused)
        val missing = Outcome<ProdConfig>()
        // An unknown path gives HTTP 404. The status becomes the code and the error is an
        // HttpException.
        ComboNetClient.default().requestUrl("${server.url}/no/such/path").enqueue(missing)
        idleMainUntil { refused.done && missing.done }

        assertEquals(-1, refused.code)
        assertEquals("game_biz and app_id are required", (refused.error as APIException).message)
        assertEquals(404, missing.code)
        assertTrue(missing.error is HttpException)
    }

    @Test
    fun bodyWithoutEnvelopeOrNoAnswerFailsWithMinusOne() {
        // Port 0 lets the system pick a free port. Every path answers 200 with a body that is not
        // JSON.
        val plain = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        plain.createContext("/") { exchange ->
            val bytes = "not json".toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        plain.start()
        val notJson = Outcome<ProdConfig>()
        val noAnswer = Outcome<ProdConfig>()
        try {
            ComboNetClient.default().requestUrl("http://127.0.0.1:${plain.address.port}/").enqueue(notJson)
            idleMainUntil { notJson.done }
        } finally {
            // The server stops before the second request, so nothing answers at that port any
            // more.
            plain.stop(0)
        }
        ComboNetClient.default().requestUrl("http://127.0.0.1:${plain.address.port}/").enqueue(noAnswer)
        idleMainUntil { noAnswer.done }

        // A body that cannot be parsed and a request nobody answers both fail with code -1.
        assertEquals(-1, notJson.code)
        assertEquals(-1, noAnswer.code)
    }

    @Test
    fun executeAndRxAdapterGiveEnvelopeAndRetcodeError() {
        val envelope = configRequest()
            .withRequestConfig { it.queries("app_id" to "2", "game_biz" to "nobody") }
            .executeCall(ProdConfig::class.java)
        // executeCall returns the whole envelope rather than its data. game_biz "nobody" gives
        // retCode -101.
        assertEquals(-101, envelope!!.retCode)

        // Without the required queries the Observable ends in error. runCatching around first()
        // captures that APIException, which carries code -1.
        val error = RxJavaObservableAdapter.adapt(configRequest().newCall(ProdConfig::class.java))
            .toBlocking().toIterable().runCatching { first() }.exceptionOrNull()
        assertEquals(-1, (error as APIException).code)
        // With valid queries the Observable emits the unwrapped data itself, not the envelope.
        val data = RxJavaObservableAdapter.adapt(
            configRequest().withRequestConfig { it.queries("app_id" to "2", "game_biz" to "demo_global") }
                .newCall(ProdConfig::class.java)
        ).toBlocking().first()
        assertEquals("true", data.box_google_game_service_enable)
    }
}
