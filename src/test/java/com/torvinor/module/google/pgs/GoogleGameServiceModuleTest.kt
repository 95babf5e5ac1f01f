/*
 * Tests the Play Games module through MHYCombo.invoke on "pgs", with its config served by
 * StandInServer. Each test resets the module's googleGameSDKInited flag by reflection, points the
 * host at the server, runs init and brings an activity up. gameInitSuccess then waits for the prod
 * config and reports init success the way the engine would. Replies are read from what the
 * PrintingEngine received during each call. After each test, demo_global's box switch is put back
 * to "true" in ConfigEndpoints.configs.
 */
package com.torvinor.module.google.pgs

import android.app.Activity
import android.app.Application
import android.net.ConnectivityManager
import com.landaren.combo.MHYCombo
import com.landaren.combo.config.ComboProdConfig
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.idleMainUntil
import com.torvinor.support.constants.ComboConfigKeys
import engine.PrintingEngine
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.ConfigEndpoints
import server.StandInServer

@RunWith(RobolectricTestRunner::class)
class GoogleGameServiceModuleTest {

    private val engine = PrintingEngine(print = false)
    private val server = StandInServer()
    /**
     * A getter, so each use reads the Application that Robolectric currently provides.
     */
    private val application get() = RuntimeEnvironment.getApplication() as Application
    /**
     * Pre-incremented inside invoke, so the first call uses 1 and no two calls share an index.
     */
    private var index = 0

    @Before
    fun start() {
        // The module is a process-wide object; each test starts it as a fresh process would.
        GoogleGameServiceModule::class.java.getDeclaredField("googleGameSDKInited")
            .apply { isAccessible = true }.setBoolean(null, false)
        System.setProperty(ConfigCenter.HOST_PROPERTY, server.url)
        MHYCombo.setTransferBridge(engine)
        MHYCombo.init(application, 2, "en")
        Robolectric.buildActivity(Activity::class.java).setup()
    }

    @After
    fun stop() {
        ConfigEndpoints.configs.getJSONObject("demo_global").put(ComboConfigKeys.BOX_GOOGLE_GAME_SERVICE_SWITCH, "true")
        System.clearProperty(ConfigCenter.HOST_PROPERTY)
        server.close()
    }

    /** Starts the game as the engine does: once the prod config is in, init success. */
    private fun gameInitSuccess() {
        var loaded = false
        // The callback is registered before the wait, and the wait ends once it fires.
        // onGameInitSuccess comes only after the config has loaded.
        ConfigCenter.prodConfig().registerConfigReadyCallback(object : ComboProdConfig.IConfigReadyCallback {
            override fun onConfigReady() {
                loaded = true
            }
        })
        idleMainUntil { loaded }
        MHYCombo.onGameInitSuccess()
    }

    private fun invoke(function: String, params: String = "{}"): JSONObject? {
        val before = engine.received.size
        MHYCombo.invoke("pgs", function, params, ++index)
        // Counts only the replies that arrived during this call. It returns the last of them, or
        // null if none came.
        return engine.received.drop(before).lastOrNull()?.let { JSONObject(it.message) }
    }

    @Test
    fun initSuccessStartsPlayGamesUnlessTheBoxSwitchIsOff() {
        // With the switch set to "false", init runs again and then init success. The login entry
        // is then reported as not shown.
        ConfigEndpoints.configs.getJSONObject("demo_global").put(ComboConfigKeys.BOX_GOOGLE_GAME_SERVICE_SWITCH, "false")
        MHYCombo.init(application, 2, "en")
        gameInitSuccess()
        assertEquals("result:false", invoke("google_game_show_login_entry")!!.getString("msg"))

        ConfigEndpoints.configs.getJSONObject("demo_global").put(ComboConfigKeys.BOX_GOOGLE_GAME_SERVICE_SWITCH, "true")
        MHYCombo.init(application, 2, "en")
        gameInitSuccess()
        assertEquals("result:true", invoke("google_game_show_login_entry")!!.getString("msg"))
    }

    @Test
    fun loginSignsThePlayerInAndHidesTheLoginEntry() {
        gameInitSuccess()

        // After login succeeds, the login entry is no longer offered.
        assertEquals("result:true", invoke("google_game_login")!!.getString("msg"))
        assertEquals("result:false", invoke("google_game_show_login_entry")!!.getString("msg"))
    }

    @Test
    fun achievementsUnlockedAndIncrementedAfterSignInAreListed() {
        gameInitSuccess()
        // Unlocked before sign-in, so it must not appear in the list below.
        invoke("unlock_achievement", """{"achievement_id":"before_sign_in"}""")
        invoke("google_game_login")

        // An unlock after sign-in sends no reply to the engine.
        assertEquals(null, invoke("unlock_achievement", """{"achievement_id":"first_win"}"""))
        invoke("increment_achievement", """{"achievement_id":"collector","achievement_progress":30}""")
        // Increments add up: 30 plus 5 gives the progress of 35 checked below, out of a total of
        // 100.
        invoke("increment_achievement", """{"achievement_id":"collector","achievement_progress":5}""")
        val reply = invoke("get_achievements")!!

        assertEquals("0", reply.getString("ret"))
        val list = reply.getJSONArray("data")
        assertEquals(2, list.length())
        val unlocked = list.getJSONObject(0)
        assertEquals("first_win", unlocked.getString("achievement_id"))
        // The achievement that was only unlocked reports progress -1.
        assertEquals(-1, unlocked.getInt("achievement_progress"))
        val incremented = list.getJSONObject(1)
        assertEquals("collector", incremented.getString("achievement_id"))
        assertEquals(35, incremented.getInt("achievement_progress"))
        assertEquals(100, incremented.getInt("achievement_total_progress"))
    }

    @Test
    @Suppress("DEPRECATION")
    fun getAchievementsFailsMinusOneBeforeInitOrSignInAndMinusTwoWhenTheLoadFails() {
        val notInit = invoke("get_achievements")!!
        gameInitSuccess()
        val notSignedIn = invoke("get_achievements")!!
        invoke("google_game_login")
        // Clears the active network, so loading the achievements fails and the call answers -2.
        shadowOf(application.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val offline = invoke("get_achievements")!!

        // Before init and before sign-in both answer -1. Only msg tells them apart.
        assertEquals("-1" to "google game sdk not init", notInit.getString("ret") to notInit.getString("msg"))
        assertEquals("-1" to "google game sdk not login", notSignedIn.getString("ret") to notSignedIn.getString("msg"))
        assertEquals("-2", offline.getString("ret"))
    }
}
