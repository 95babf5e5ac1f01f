/*
 * Drives TikTok image shares through ShareManager with a TikTokPlatform injected and
 * StandInTikTokApp installed. After each share starts, one kind of answer from the app is fed
 * back. A ShareCallback records one word per event, so each round is judged by its ordered list of
 * events. The answer reaches the share in one of two ways: the app answers the share's request
 * with a code, or a broadcast goes to StayInTikTokReceiver.
 */
package com.landaren.sora.share.tiktok

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import com.landaren.sora.share.core.ImageEntity
import com.landaren.sora.share.core.ShareCallback
import com.landaren.sora.share.core.ShareManager
import com.landaren.sora.share.core.ShareTargetAppInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tiktok.StandInTikTokApp
import java.io.File

/**
 * The TikTok app's answer, through TikTokCallActivity or StayInTikTokReceiver, reaches the
 * share in progress.
 */
@RunWith(RobolectricTestRunner::class)
class TikTokAnswerTest {

    /**
     * shareThen clears this list before each share, so every returned list holds just one share's
     * events.
     */
    private val results = mutableListOf<String>()

    /**
     * Each short overload forwards to the one taking ShareTargetAppInfo. Every event is therefore
     * recorded exactly once, whichever overload the share code calls.
     */
    private val callback = object : ShareCallback {
        override fun onPlatformNotInstall(platform: String) = onPlatformNotInstall(platform, null)
        override fun onPlatformNotInstall(platform: String, targetAppInfo: ShareTargetAppInfo?) { results.add("not installed") }
        override fun onShareCancel(platform: String) = onShareCancel(platform, null)
        override fun onShareCancel(platform: String, targetAppInfo: ShareTargetAppInfo?) { results.add("cancel") }
        override fun onShareFailure(platform: String, code: Int, msg: String) = onShareFailure(platform, code, msg, null)
        override fun onShareFailure(platform: String, code: Int, msg: String, targetAppInfo: ShareTargetAppInfo?) { results.add("failure $code") }
        override fun onShareStart(platform: String) = onShareStart(platform, null)
        override fun onShareStart(platform: String, targetAppInfo: ShareTargetAppInfo?) { results.add("start") }
        override fun onShareSuccess(platform: String) = onShareSuccess(platform, null)
        override fun onShareSuccess(platform: String, targetAppInfo: ShareTargetAppInfo?) { results.add("success") }
        override fun onShareUnSupported(platform: String, shareType: String, msg: String) = onShareUnSupported(platform, shareType, msg, null)
        override fun onShareUnSupported(platform: String, shareType: String, msg: String, targetAppInfo: ShareTargetAppInfo?) { results.add("unsupported") }
    }

    @Test
    fun eachAnswerOfTheAppReachesTheShareInProgress() {
        val application = RuntimeEnvironment.getApplication() as Application
        ShareManager.injectPlatformAndInit(application, listOf(TikTokPlatform()))
        StandInTikTokApp.install()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // A three-byte file in the activity's files dir. The app's request must carry this path
        // unchanged.
        val image = File(activity.filesDir, "shot.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }

        fun shareThen(answer: () -> Unit): List<String> {
            results.clear()
            // The share is sent to platform "23" with this one image and the callback above.
            ShareManager.shareMultiImages(activity, "23", callback, listOf(ImageEntity.ofFile(image.path)), true, "a|b", "")
            // Polls for up to 5 seconds until the first event, "start", arrives. Only then does
            // the app answer.
            val end = System.currentTimeMillis() + 5000
            while (results.isEmpty() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
            // One more idle after the answer lets its callback land before the events are read.
            answer()
            shadowOf(Looper.getMainLooper()).idle()
            return results.toList()
        }

        // Takes the request the share sent, checks its image paths, and answers it with the given
        // code. The answering activity must be finishing afterwards.
        fun appAnswers(code: Int): () -> Unit = {
            val request = StandInTikTokApp.takeRequest()!!
            assertEquals(listOf(image.path), request.getStringArrayListExtra("tiktok.extra.image_paths"))
            assertTrue(StandInTikTokApp.answer(request, code).isFinishing)
        }

        // Each app code maps to a result: 0 gives success, -2 gives cancel, and -5 gives a failure
        // reported with code -1.
        assertEquals(listOf("start", "success"), shareThen(appAnswers(0)))
        assertEquals(listOf("start", "cancel"), shareThen(appAnswers(-2)))
        assertEquals(listOf("start", "failure -1"), shareThen(appAnswers(-5)))
        // A bare broadcast to StayInTikTokReceiver, with no extras, also ends the share in
        // success.
        assertEquals(listOf("start", "success"), shareThen {
            application.sendBroadcast(Intent().setComponent(ComponentName(application, StayInTikTokReceiver::class.java)))
        })
    }
}
