/*
 * Tests the web module's calls as the game makes them (init, load, show, hide, close and unknown
 * calls). It checks the ret codes in each reply, the WebActivity each show brings up, and the
 * messages sent back to the game. Names opened here are closed by WebViewGame.stop, because the
 * registry outlives a test.
 */
package com.landaRen.sdk.webview

import android.content.Intent
import com.landaRen.sdk.webview.framework.activity.WebActivity
import com.torvinor.openapi.ComboApplication
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebViewModuleTest {

    private val game = WebViewGame()

    @Before
    fun start() {
        game.start()
    }

    @After
    fun stop() {
        game.stop()
    }

    @Test
    fun initLoadShowHideAndShowAgain() {
        // A ret of "0" is a success reply to the call.
        assertEquals("0", game.web("init", """{"name":"notice"}""").getString("ret"))
        assertEquals("0", game.web("load", """{"name":"notice","url":"https://example.test/a"}""").getString("ret"))
        // Frame and orientation are given only to this first show; the later show passes the name
        // alone.
        val shown = game.web(
            "show",
            """{"name":"notice","orientation":"portrait","frame":{"x":10,"y":20,"width":300,"height":200},"back_enabled":false}"""
        )
        assertEquals("0", shown.getString("ret"))
        game.settle()

        val first = ComboApplication.getCurrentActivity() as WebActivity
        val view = first.contentWebView
        assertEquals("notice", first.name)
        assertEquals("https://example.test/a", shadowOf(view.webView).lastLoadedUrl)
        assertEquals(300, view.layoutParams.width)
        // Width and y come straight from the frame's width 300 and y 20.
        assertEquals(20f, view.y)
        assertTrue(first.isPortrait)
        assertFalse(first.backEnabled)

        assertEquals("0", game.web("hide", """{"name":"notice"}""").getString("ret"))
        game.settle()
        // Hiding tells the view's own object, with an empty message.
        assertEquals(listOf(""), game.received("notice", "OnGetWebViewPageBeforeHide"))

        game.web("show", """{"name":"notice"}""")
        game.settle()
        val second = ComboApplication.getCurrentActivity() as WebActivity
        assertNotSame(first, second)
        // Showing again builds a new activity but hands it the same content view, and back is
        // enabled again because this show did not set back_enabled.
        assertSame(view, second.contentWebView)
        assertTrue(second.backEnabled)
    }

    @Test
    fun closingTheLoginStatusViewNotifiesTheGameAndFreesTheName() {
        game.open("open_url_with_login_status")

        assertEquals("0", game.web("close", """{"name":"open_url_with_login_status"}""").getString("ret"))
        game.settle()

        // Closing this view also sends one notice to ComboSDK, naming the module and the close
        // command.
        val notice = game.received("ComboSDK", "OnNotify").map { JSONObject(it) }.single()
        assertEquals("uniwebview", notice.getString("module"))
        assertEquals("uniwebview://close", notice.getString("msg"))
        assertFalse(MiHoYoWebview.contains("open_url_with_login_status"))
        assertEquals(1, game.received("open_url_with_login_status", "OnGetWebViewPageBeforeHide").size)
    }

    @Test
    fun unknownViewsAndFunctionsAreAnsweredWithErrors() {
        assertEquals("-1", game.web("load", """{"name":"nobody","url":"https://example.test"}""").getString("ret"))
        assertEquals("-1", game.web("show", """{"name":"nobody"}""").getString("ret"))
        // An unknown function gets a different code from the unknown-view replies above, whatever
        // the name.
        assertEquals("-10", game.web("resize", """{"name":"nobody"}""").getString("ret"))
    }

    @Test
    fun aScreenStartedWithoutANameClosesWithoutMessages() {
        val context = RuntimeEnvironment.getApplication()
        val controller = Robolectric.buildActivity(WebActivity::class.java, Intent(context, WebActivity::class.java)).create()

        // Without a name the screen finishes during create, and the engine receives nothing.
        assertTrue(controller.get().isFinishing)
        controller.destroy()
        assertTrue(game.engine.received.isEmpty())
    }

    @Test
    fun backWalksThePageHistoryThenHidesUnlessDisabled() {
        val activity = game.open("help")
        shadowOf(activity.contentWebView.webView).setCanGoBack(true)
        @Suppress("DEPRECATION")
        activity.onBackPressed()
        // With page history, back steps back in the page and keeps the screen.
        assertFalse(activity.isFinishing)

        shadowOf(activity.contentWebView.webView).setCanGoBack(false)
        activity.setBackEnabled(false)
        @Suppress("DEPRECATION")
        activity.onBackPressed()
        game.settle()
        // No history and back disabled: back does nothing.
        assertFalse(activity.isFinishing)

        activity.setBackEnabled(true)
        @Suppress("DEPRECATION")
        activity.onBackPressed()
        game.settle()
        assertTrue(activity.isFinishing)
        assertEquals(1, game.received("help", "OnGetWebViewPageBeforeHide").size)
        // The enabled back hides the screen and sends one before-hide message, but the name stays
        // registered, as with hide.
        assertTrue(MiHoYoWebview.contains("help"))
    }
}
