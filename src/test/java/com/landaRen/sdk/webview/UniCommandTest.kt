/*
 * Checks how page commands (close, load_url, open_url, copy and others) from a shown web view are
 * split between the SDK and the game. PageStandIn.open acts as the page navigating to a command
 * URL. settle then lets screens and intents come through before the view registry and the engine's
 * received messages are checked.
 */
package com.landaRen.sdk.webview

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import com.landaRen.sdk.webview.common.view.ContentWebView
import com.landaRen.sdk.webview.framework.activity.WebActivity
import com.torvinor.openapi.ComboApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import system.PageStandIn

@RunWith(RobolectricTestRunner::class)
class UniCommandTest {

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
    fun pageCloseClosesItsOwnViewAndStillTellsTheGame() {
        game.open("event")

        PageStandIn.open("uniwebview://close")
        game.settle()

        assertFalse(MiHoYoWebview.contains("event"))
        // The game is still told of the close, with the command URL as the message.
        assertEquals(listOf("uniwebview://close"), game.received("event", ContentWebView.ON_MESSAGE))
    }

    @Test
    fun loadUrlOpensTheNextFreeLoadUrlViewOnTop() {
        game.open("event")

        PageStandIn.open("uniwebview://load_url?url=https%3A%2F%2Fexample.test%2Fmore")
        game.settle()

        val top = ComboApplication.getCurrentActivity() as WebActivity
        // No load-url view exists yet, so the first free name takes suffix 0.
        assertEquals("WEBVIEW_LOAD_URL_0", top.name)
        assertEquals("https://example.test/more", shadowOf(top.contentWebView.webView).lastLoadedUrl)
        // load_url is handled only by the SDK; the game gets no message.
        assertTrue(game.received("event", ContentWebView.ON_MESSAGE).isEmpty())
    }

    @Test
    fun openUrlAndCopyAreRunByTheSdkAlone() {
        game.open("event")

        PageStandIn.open("uniwebview://open_url?url=https://example.test/x?a=1&b=2")
        PageStandIn.open("uniwebview://copy?text=GIFT%20CODE")
        PageStandIn.open("uniwebview://open_url?url=ftp://example.test")
        game.settle()

        // Only the https link opened a browser: the ftp link started nothing, and copy started no
        // intent.
        val browser = game.outside.single()
        assertEquals(Intent.ACTION_VIEW, browser.action)
        // The inner url's own query (a=1&b=2) is kept whole even though it is not encoded.
        assertEquals("https://example.test/x?a=1&b=2", browser.dataString)
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("GIFT CODE", clipboard.primaryClip!!.getItemAt(0).text)
        assertTrue(game.received("event", ContentWebView.ON_MESSAGE).isEmpty())
    }

    @Test
    fun otherCommandsAndCommandsBeforeShowGoToTheGame() {
        game.web("init", """{"name":"event"}""")
        val view = MiHoYoWebview.get("event")!!.contentWebView
        val client = view.webView.webViewClient
        @Suppress("DEPRECATION")
        assertTrue(client.shouldOverrideUrlLoading(view.webView, "uniwebview://close"))
        @Suppress("DEPRECATION")
        assertFalse(client.shouldOverrideUrlLoading(view.webView, "https://example.test/next"))
        assertTrue(MiHoYoWebview.contains("event"))

        game.open("event")
        PageStandIn.open("uniwebview://share?img=1")
        game.web("hide", """{"name":"event"}""")
        game.settle()

        // A command seen before show, and one the SDK does not run itself, both reach the game in
        // the order they came.
        assertEquals(listOf("uniwebview://close", "uniwebview://share?img=1"), game.received("event", ContentWebView.ON_MESSAGE))
    }
}
