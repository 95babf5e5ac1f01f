/*
 * Tests the "share" module through MHYCombo.invoke, collecting the replies that carry module
 * "share" from a PrintingEngine. Each share call uses index 3 and a JSON params object with
 * platform and type, plus content, title, url, topics or images as the case needs. Platform 23 is
 * TikTok, checked with and without StandInTikTokApp installed. Platform 12 is served by a
 * CommunityPlatform injected into ShareManager. Platforms 1 and 4 cover an unsupported platform
 * and bad input. When a share starts the game gets one answer, and later outcomes of that share
 * send nothing more.
 */
package com.torvinor.module.share.sora

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Looper
import com.landaren.combo.MHYCombo
import com.landaren.sora.share.core.MysShareBean
import com.landaren.sora.share.core.Platform
import com.landaren.sora.share.core.ShareData
import com.landaren.sora.share.core.ShareManager
import engine.PrintingEngine
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.StandInServer
import tiktok.StandInTikTokApp
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ShareModuleTest {

    private val engine = PrintingEngine(print = false)

    /**
     * A base64 data URI image. For TikTok the module writes each one to a file, and the test
     * expects each file to be 16 bytes long.
     */
    private val image = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUg=="

    @Before
    fun start() {
        MHYCombo.setTransferBridge(engine)
        MHYCombo.init(RuntimeEnvironment.getApplication() as Application, 0, "en")
        Robolectric.buildActivity(Activity::class.java).setup()
    }

    /** Waits for the share answers until [count] have come, then a little more for any extra. */
    private fun answers(count: Int = 1): List<JSONObject> {
        val end = System.currentTimeMillis() + 5000
        fun got() = engine.received.map { JSONObject(it.message) }.filter { it.optString("module") == "share" }
        // Polls for up to 5 seconds until count answers have come. The final idle picks up any
        // extra answer, so single() in the callers also catches a duplicate.
        while (got().size < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return got()
    }

    private fun share(params: String) = MHYCombo.invoke("share", "share", params, 3)

    @Test
    fun textToPlatformAbsentFromThisBuildAnswersFailedWithPlatformAndType() {
        // Platform 1 is not in this build. The share fails, and data echoes the platform and type.
        share("""{"platform":1,"type":1,"content":"hello"}""")

        val answer = answers().single()
        assertEquals("${ShareResult.SHARE_SHARE_FAILED}", answer.getString("ret"))
        assertTrue(answer.getString("msg").contains("unsupported platform(1)"))
        assertEquals(1, answer.getJSONObject("data").getInt("platform"))
        assertEquals(1, answer.getJSONObject("data").getInt("type"))
    }

    @Test
    fun channelListComesFromShareConfig() {
        // The config's own order is kept, not a numeric sort. For example, 18 and 19 come before
        // 15, and 27 before 26.
        val list = JSONArray(MHYCombo.invokeReturn("share", "usable_share_channels", null))

        val channels = (0 until list.length()).map { list.getInt(it) }
        assertEquals(listOf(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 18, 19, 15, 16, 17, 25, 20, 21, 22, 23, 24, 27, 26, 28, 29, 30), channels)
    }

    @Test
    fun twoImagesToTikTokWithoutTheAppAnswerNotInstalled() {
        // Without the app installed, TikTok answers not installed rather than failed.
        share("""{"platform":23,"type":2,"images":["$image","$image"]}""")

        val answer = answers().single()
        assertEquals("${ShareResult.SHARE_SHARE_NOT_INSTALLED}", answer.getString("ret"))
        assertEquals(23, answer.getJSONObject("data").getInt("platform"))
    }

    @Test
    fun twoBase64ImagesReachTheTikTokAppAndTheGameIsAnsweredOnceAtStart() {
        StandInTikTokApp.install()

        // The topics array becomes the request's hashtags list.
        share("""{"platform":23,"type":2,"topics":["a","b"],"images":["$image","$image"]}""")

        val answer = answers().single()
        assertEquals("0", answer.getString("ret"))
        val request = StandInTikTokApp.takeRequest()!!
        assertEquals(listOf("a", "b"), request.getStringArrayListExtra("tiktok.extra.hashtags"))
        val paths = request.getStringArrayListExtra("tiktok.extra.image_paths")!!
        // The two identical images still end up in two distinct files.
        assertEquals(2, paths.toSet().size)
        paths.forEach { assertEquals(16, File(it).length()) }
        // The app answers -5, a failure. The game was already answered at start, so the answer
        // count stays at 1.
        assertTrue(StandInTikTokApp.answer(request, -5).isFinishing)
        assertEquals(1, answers().size)
    }

    @Test
    fun unknownTypeAndUndecodableImagesAnswerFailed() {
        share("""{"platform":4,"type":9,"content":"hello"}""")
        // A data URI with an empty payload gives no image.
        share("""{"platform":4,"type":2,"images":["data:image/png;base64,"]}""")

        val answers = answers(2)
        // Only the part of msg after "| " is compared.
        assertEquals(listOf("unknown type 9", "image empty"), answers.map { it.getString("msg").substringAfter("| ") })
        answers.forEach { assertEquals("${ShareResult.SHARE_SHARE_FAILED}", it.getString("ret")) }
    }

    @Test
    fun imagesForTikTokThatAllFailToLoadAnswerFailedAndNothingIsSent() {
        StandInTikTokApp.install()
        // Both URLs point at missing paths, so every image fails to load and no request reaches
        // the app. use closes the server afterwards.
        StandInServer().use { server ->
            share("""{"platform":23,"type":2,"images":["${server.url}/no/a.png","${server.url}/no/b.png"]}""")

            val answer = answers().single()
            assertEquals("${ShareResult.SHARE_SHARE_FAILED}", answer.getString("ret"))
            assertTrue(answer.getString("msg").contains("get image uri failed"))
        }
        assertNull(StandInTikTokApp.takeRequest())
    }

    /**
     * A community app's platform, which this build lacks: it starts and later succeeds, or the
     * player cancels before it starts.
     */
    private class CommunityPlatform(private val cancelBeforeStart: Boolean = false) : Platform {
        /**
         * Keeps the MysShareBean the module built, so the test can inspect its links.
         */
        var bean: MysShareBean? = null

        override fun init(context: Context) {}

        override fun share(activity: Activity, shareType: String, data: ShareData) {
            bean = data.action as MysShareBean
            if (cancelBeforeStart) {
                // Cancels without a start being dispatched first.
                ShareManager.dispatchShareCancel()
                return
            }
            ShareManager.dispatchShareStart()
            ShareManager.dispatchShareSuccess()
        }

        /**
         * Matches platform 12 in the share params.
         */
        override fun identity() = "12"
    }

    @Test
    fun communityPlatformAnswersOnceAtStartAndLinkTitleFallsBackToTitle() {
        val platform = CommunityPlatform()
        ShareManager.injectPlatformAndInit(RuntimeEnvironment.getApplication(), listOf(platform))

        share("""{"platform":12,"type":3,"title":"Title","url":"https://example.invalid/p"}""")

        val answer = answers().single()
        assertEquals("0", answer.getString("ret"))
        assertTrue(answer.getString("msg").startsWith("share success just call back success"))
        // No link title is passed in the params, so the title "Title" becomes the second value of
        // the single link.
        assertEquals("Title", platform.bean!!.links.single().second)
    }

    @Test
    fun aCancelBeforeTheCommunityPlatformStartsReachesTheGame() {
        ShareManager.injectPlatformAndInit(RuntimeEnvironment.getApplication(), listOf(CommunityPlatform(cancelBeforeStart = true)))

        share("""{"platform":12,"type":3,"title":"Title","url":"https://example.invalid/p"}""")

        // The cancel still reaches the game even though no start came before it.
        assertEquals("${ShareResult.SHARE_SHARE_CANCEL}", answers().single().getString("ret"))
    }
}
