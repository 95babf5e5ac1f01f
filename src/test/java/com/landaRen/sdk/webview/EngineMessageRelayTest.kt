/*
 * Checks how messages for the game engine are held while it cannot be reached and released
 * afterwards. An open web view, or direct onEngineUnreachable calls, makes the relay queue
 * messages, and onEngineReachable flushes them in order. WebViewGame starts and stops the SDK
 * around each test and records what the engine received.
 */
package com.landaRen.sdk.webview

import com.landaRen.sdk.webview.common.utils.EngineMessageRelay
import com.landaRen.sdk.webview.common.view.ContentWebView
import com.landaRen.sdk.webview.common.utils.UnityUtils
import com.torvinor.support.constants.ComboConfigKeys
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.ConfigEndpoints
import system.PageStandIn

@RunWith(RobolectricTestRunner::class)
class EngineMessageRelayTest {

    private val game = WebViewGame()

    @Before
    fun start() {
        game.start()
    }

    @After
    fun stop() {
        game.stop()
    }

    /**
     * Leaves out invoke replies so only relayed messages are compared, written as "object.method
     * message".
     */
    private fun sent() = game.engine.received.filter { it.method != "OnInvokeCallback" }.map { "${it.gameObject}.${it.method} ${it.message}" }

    @Test
    fun aMessageSentWhileAViewIsOpenArrivesAfterItCloses() {
        game.open("event")
        game.engine.received.clear()

        UnityUtils.sendUnityMessage("Shop", "OnRefresh", "gems")
        // Nothing is delivered while the view is open.
        assertTrue(game.engine.received.isEmpty())

        game.web("close", """{"name":"event"}""")
        game.settle()

        // The held message arrives before the hide notice of the closing view.
        assertEquals(listOf("Shop.OnRefresh gems", "event.OnGetWebViewPageBeforeHide "), sent())
    }

    @Test
    fun theQueueKeepsTheNewest32() {
        EngineMessageRelay.onEngineUnreachable()
        for (i in 1..40) {
            UnityUtils.sendUnityMessage("Game", "OnTick", "$i")
        }
        EngineMessageRelay.onEngineReachable()

        // 40 messages go into a queue that keeps 32, so the first 8 are dropped: 40 - 32 + 1 = 9
        // is the first one kept.
        assertEquals((9..40).map { "Game.OnTick $it" }, sent())
    }

    @Test
    fun onlyTheLastBgmStateOfEachObjectIsKept() {
        EngineMessageRelay.onEngineUnreachable()
        UnityUtils.sendUnityMessage("A", "OnMsg", "uniwebview://mutebgm")
        UnityUtils.sendUnityMessage("A", "OnMsg", "uniwebview://unmutebgm")
        UnityUtils.sendUnityMessage("B", "OnMsg", "uniwebview://mutebgm")
        UnityUtils.sendUnityMessage("A", "OnMsg", "hello")
        UnityUtils.sendUnityMessage("A", "OnMsg", "uniwebview://mutebgm")
        EngineMessageRelay.onEngineReachable()

        // A's earlier mute and unmute are replaced by its last mute, which keeps its own place
        // after hello; B's single mute and the plain hello are kept.
        assertEquals(
            listOf("B.OnMsg uniwebview://mutebgm", "A.OnMsg hello", "A.OnMsg uniwebview://mutebgm"),
            sent()
        )
    }

    @Test
    fun nestedScreensFlushOnlyWhenTheLastCloses() {
        EngineMessageRelay.onEngineUnreachable()
        EngineMessageRelay.onEngineUnreachable()
        UnityUtils.sendUnityMessage("Game", "OnMsg", "1")
        EngineMessageRelay.onEngineReachable()
        // Two unreachable calls need two reachable calls; after the first, nothing is flushed.
        assertTrue(sent().isEmpty())

        EngineMessageRelay.onEngineReachable()
        assertEquals(listOf("Game.OnMsg 1"), sent())

        // An unmatched reachable leaves the depth at 0, so the next screen still holds messages.
        EngineMessageRelay.onEngineReachable()
        EngineMessageRelay.onEngineUnreachable()
        UnityUtils.sendUnityMessage("Game", "OnMsg", "2")
        assertEquals(1, sent().size)
        EngineMessageRelay.onEngineReachable()
        assertEquals(listOf("Game.OnMsg 1", "Game.OnMsg 2"), sent())
    }

    @Test
    fun withTheSwitchOffNothingIsHeldAndPageCommandsGoToTheGame() {
        val config = ConfigEndpoints.configs.getJSONObject("demo_global")
        // With the switch off, start runs a second time so the SDK picks up the changed config;
        // finally restores it for later tests.
        config.put(ComboConfigKeys.ENABLE_WEBVIEW_UNI_COMMAND_TAKE_OVER, "false")
        try {
            game.start()
            game.open("event")
            game.engine.received.clear()

            UnityUtils.sendUnityMessage("Shop", "OnRefresh", "gems")
            PageStandIn.open("uniwebview://close")

            assertEquals(listOf("Shop.OnRefresh gems", "event.${ContentWebView.ON_MESSAGE} uniwebview://close"), sent())
            // The close command went to the game as a plain message and did not close the view.
            assertTrue(MiHoYoWebview.contains("event"))
        } finally {
            config.put(ComboConfigKeys.ENABLE_WEBVIEW_UNI_COMMAND_TAKE_OVER, "true")
        }
    }
}
