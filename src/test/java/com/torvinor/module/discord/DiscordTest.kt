/*
 * Tests the Discord module's rich presence flow as driven by the game lifecycle. Entering a game
 * posts the role presence request and the native bridge becomes ready. Exiting clears the presence
 * and disconnects. start sets the server host, installs the engine, runs init with an environment,
 * and either sets an account or logs out through the login module. Progress is read from "h5log
 * event" JSON lines under the "combo" log tag, matched by scene and result, and from the requests
 * the server recorded.
 */
package com.torvinor.module.discord

import android.app.Activity
import android.app.Application
import android.os.Looper
import com.landaren.combo.MHYCombo
import com.landaren.combo.config.ConfigCenter
import com.torvinor.module.discord.jni.DiscordSdkBridge
import engine.PrintingEngine
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import server.AccountEndpoints
import server.StandInServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DiscordTest {

    private val server = StandInServer()
    private val engine = PrintingEngine(print = false)

    /**
     * Environment 2 is treated as oversea. Environment 0 is not, as
     * nonOverseaConfigNeverAsksTheServer shows.
     */
    private fun start(env: Int, signedIn: Boolean = true) {
        System.setProperty(ConfigCenter.HOST_PROPERTY, server.url)
        MHYCombo.setTransferBridge(engine)
        MHYCombo.init(RuntimeEnvironment.getApplication() as Application, env, "en")
        // Brings an activity to the front before any game is entered.
        Robolectric.buildActivity(Activity::class.java).setup()
        if (signedIn) {
            // Index -1 sends no reply to the engine, so received holds only the replies a test
            // asks for.
            MHYCombo.invoke("login", "set_account", """{"uid":"1001","token":"tk-1001","account":"player"}""", -1)
        } else {
            MHYCombo.invoke("login", "logout", null, -1)
        }
    }

    @After
    fun stop() {
        MHYCombo.onGameExit()
        // The condition is never true, so this just runs the main looper for the full 500 ms and
        // lets pending work finish before the bridge is destroyed.
        idleUntil(500) { false }
        DiscordSdkBridge.destroy()
        MHYCombo.invoke("login", "logout", null, -1)
        server.close()
    }

    @Test
    fun enteringGamePublishesTheServersActivityAndExitingClearsIt() {
        start(env = 2)

        MHYCombo.onGameEnter("r1", "os_eu")
        idleUntil { flows("publish_presence", "success").isNotEmpty() }

        // single() also fails the test unless exactly one presence request was sent.
        val body = JSONObject(presenceRequests().single().body)
        assertEquals("r1", body.getString("game_uid"))
        assertEquals("os_eu", body.getString("region"))
        assertEquals("tk-1001", body.getString("game_token"))
        assertEquals(DiscordSdkBridge.STATUS_READY, DiscordSdkBridge.getStatus())

        MHYCombo.onGameExit()
        // Once the disconnect succeeds, exactly one clear_presence success must have been logged.
        idleUntil { flows("discord_disconnect", "success").isNotEmpty() }

        assertEquals(1, flows("clear_presence", "success").size)
        assertEquals(DiscordSdkBridge.STATUS_DISCONNECTED, DiscordSdkBridge.getStatus())
    }

    @Test
    fun invokeNamesAreAcknowledgedAndUnknownNamesAnswerMinusTen() {
        start(env = 2)

        MHYCombo.invoke("discord", "update_rich_presence", """{"details":"x"}""", 1)
        MHYCombo.invoke("discord", "clear_rich_presence", null, 2)
        MHYCombo.invoke("discord", "no_such_name", null, 3)

        // Replies are keyed by their echoed index. The two known names answer "0" and the unknown
        // one answers "-10".
        val rets = engine.received.map { JSONObject(it.message) }.associate { it.getInt("index") to it.getString("ret") }
        assertEquals(mapOf(1 to "0", 2 to "0", 3 to "-10"), rets)
    }

    @Test
    fun nonOverseaConfigNeverAsksTheServer() {
        start(env = 0)

        MHYCombo.onGameEnter("r1", "cn_gf01")
        // There is nothing to wait for, so the looper runs 500 ms before the test checks that no
        // request went out.
        idleUntil(500) { false }

        assertTrue(presenceRequests().isEmpty())
        assertEquals(listOf("non-oversea configuration"), flows("eligibility", "skipped").map { it.getString("message") })
    }

    @Test
    fun withoutAnAccountNothingStarts() {
        start(env = 2, signedIn = false)

        MHYCombo.onGameEnter("r1", "os_eu")
        idleUntil(500) { false }

        assertTrue(presenceRequests().isEmpty())
        assertEquals(listOf("invalid account"), flows("eligibility", "skipped").map { it.getString("message") })
    }

    @Test
    fun enterDuringTeardownWaitsForTheDisconnectAndReplaysOnlyTheLatest() {
        start(env = 2)
        MHYCombo.onGameEnter("r1", "os_eu")
        idleUntil { flows("publish_presence", "success").isNotEmpty() }

        // Both entries come while the first session is active. Only one enter_game queued event is
        // logged. Of r2 and r3, only r3 is published after r1.
        MHYCombo.onGameEnter("r2", "os_eu")
        MHYCombo.onGameEnter("r3", "os_eu")
        assertEquals(1, flows("enter_game", "queued").size)
        idleUntil { flows("publish_presence", "success").size == 2 }

        assertEquals(listOf("r1", "r3"), presenceRequests().map { JSONObject(it.body).getString("game_uid") })
    }

    @Test
    fun tokenRefreshFetchesAgainAndRepublishes() {
        start(env = 2)
        MHYCombo.onGameEnter("r1", "os_eu")
        idleUntil { flows("publish_presence", "success").isNotEmpty() }

        // Calls the bridge's refresh hook directly. The module logs one token_refresh start,
        // publishes a second time, and ends ready.
        DiscordSdkBridge.onNativeTokenRefreshRequired()
        idleUntil { flows("publish_presence", "success").size == 2 }

        assertEquals(2, presenceRequests().size)
        assertEquals(1, flows("token_refresh", "starting").size)
        assertEquals(DiscordSdkBridge.STATUS_READY, DiscordSdkBridge.getStatus())
    }

    private fun presenceRequests() = server.requests.filter { it.path == AccountEndpoints.DISCORD_ROLE_PRESENCE }

    /** The Discord flow events logged so far with this scene and result. */
    private fun flows(scene: String, result: String): List<JSONObject> =
        ShadowLog.getLogsForTag("combo").map { it.msg }
            .filter { it.startsWith("h5log event ") }
            .map { JSONObject(it.removePrefix("h5log event ")) }
            .filter {
                // Keeps only discord_rich_presence_flow events whose scene and result both match.
                // optString yields an empty string for a missing key, so lines without these keys
                // fall out.
                it.optString("event_name") == "discord_rich_presence_flow" &&
                    it.optString("scene") == scene && it.optString("result") == result
            }

    /**
     * Idles the main looper in 100 ms steps, sleeping 10 ms between steps so background threads
     * can post their results. When the timeout passes it returns even if done never held.
     */
    private fun idleUntil(timeoutMillis: Long = 5000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }
}
