/*
 * Checks how ConfigCenter picks an environment and how the prod config is fetched. Before each
 * test the host property is pointed at the server; after it the property is cleared and the server
 * closed. Recorder notes the order of the callbacks it gets and the config passed to whenReady or
 * whenFail.
 */
package com.landaren.combo.config

import android.app.Application
import com.landaren.combo.MHYCombo
import com.landaren.combo.idleMainUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import server.StandInServer

@RunWith(RobolectricTestRunner::class)
class ConfigCenterTest {

    private val server = StandInServer()
    private val application get() = RuntimeEnvironment.getApplication() as Application

    /** What a callback was told, in order. */
    private class Recorder : ComboProdConfig.IConfigReadyCallback {
        val told = mutableListOf<String>()
        /**
         * Only whenReady and whenFail pass a map; onConfigReady leaves this unchanged.
         */
        var config: Map<String, Any>? = null

        override fun onConfigReady() {
            told.add("ready")
        }

        override fun whenReady(config: Map<String, Any>) {
            told.add("whenReady")
            this.config = config
        }

        override fun whenFail(config: Map<String, Any>) {
            told.add("whenFail")
            this.config = config
        }
    }

    @Before
    fun pointAtStandInServer() {
        System.setProperty(ConfigCenter.HOST_PROPERTY, server.url)
    }

    @After
    fun stop() {
        System.clearProperty(ConfigCenter.HOST_PROPERTY)
        server.close()
    }

    @Test
    fun environmentSetsFlagsIdsAndUrlsOnTheChosenHost() {
        MHYCombo.init(application, 3, "en")

        val config = ConfigCenter.currentConfig()
        assertTrue(config.isOversea)
        assertEquals(3, config.env)
        assertEquals("demo_global", config.gameBiz)
        // A URL is the server's address followed by the id's path, as in "/pay/submitToken".
        assertEquals("${server.url}/pay/submitToken", config.url("submitToken"))
        // optUrl gives null for an unknown id, whereas url throws (see unknownUrlIdIsAnError).
        assertNull(config.optUrl("noSuchUrl"))

        // Switches the environment and biz without a new init.
        ConfigCenter.setEnv(0, "demo_cn")
        assertFalse(ConfigCenter.currentConfig().isOversea)
        assertEquals("demo_cn", ConfigCenter.currentConfig().gameBiz)

        // An env the settings lack takes the default env (2).
        MHYCombo.init(application, 9, "en")
        assertEquals(2, ConfigCenter.currentConfig().env)
    }

    @Test(expected = IllegalArgumentException::class)
    fun unknownUrlIdIsAnError() {
        MHYCombo.init(application, 2, "en")
        ConfigCenter.currentConfig().url("noSuchUrl")
    }

    @Test
    fun startFetchesProdConfigForCallbacksRegisteredBeforeAndAfter() {
        MHYCombo.init(application, 2, "en")
        val early = Recorder()
        ConfigCenter.prodConfig().registerConfigReadyCallback(early)
        idleMainUntil { early.told.isNotEmpty() }

        // whenReady comes before onConfigReady.
        assertEquals(listOf("whenReady", "ready"), early.told)
        assertEquals("true", early.config!!["box_google_game_service_enable"])
        assertEquals("true", ConfigCenter.prodConfig().config["box_google_game_service_enable"])

        val late = Recorder()
        ConfigCenter.prodConfig().registerConfigReadyCallback(late)
        idleMainUntil { late.told.isNotEmpty() }
        // A callback registered after the fetch still gets both calls.
        assertEquals(listOf("whenReady", "ready"), late.told)
        // single() shows the late registration used the fetched config instead of fetching again.
        val request = server.requests.single { it.path == "/combo/box/config" }
        assertEquals("demo_global", request.query["game_biz"])
    }

    @Test
    fun failedFetchTellsWhenFailWithTheConfigKeptFromTheLastGoodOne() {
        MHYCombo.init(application, 2, "en")
        idleMainUntil { ConfigCenter.prodConfig().config.isNotEmpty() }
        // Closing the server makes the next init's fetch fail.
        server.close()

        MHYCombo.init(application, 2, "en")
        val recorder = Recorder()
        ConfigCenter.prodConfig().registerConfigReadyCallback(recorder)
        idleMainUntil { recorder.told.isNotEmpty() }

        assertEquals(listOf("whenFail", "ready"), recorder.told)
        // The failed fetch passes the value kept from the first fetch.
        assertEquals("true", recorder.config!!["box_google_game_service_enable"])
    }
}
