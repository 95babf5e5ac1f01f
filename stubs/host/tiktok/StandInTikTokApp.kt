/*
 * Stand-in for the TikTok app, which is not rebuilt: it installs its package on the Robolectric
 * device, takes the share request that the TikTok OpenSDK sent it, and answers as the app does,
 * by starting the caller's entry activity with the result.
 */
package tiktok

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import com.bytedance.sdk.open.tiktok.TikTokKeys
import com.bytedance.sdk.open.tiktok.common.model.BaseResp
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object StandInTikTokApp {

    private val application: Application
        get() = RuntimeEnvironment.getApplication()

    private val packageName = TikTokKeys.APP_PACKAGES.first()

    fun install() {
        shadowOf(application.packageManager).installPackage(PackageInfo().also {
            it.packageName = packageName
            it.applicationInfo = ApplicationInfo().apply { packageName = this@StandInTikTokApp.packageName }
        })
    }

    fun uninstall() {
        shadowOf(application.packageManager).removePackage(packageName)
    }

    /** The last share request sent to the app and not yet answered, or null. */
    fun takeRequest(): Intent? {
        var request: Intent? = null
        while (true) {
            val intent = shadowOf(application).nextStartedActivity ?: return request
            if (intent.action == TikTokKeys.ACTION_SHARE && intent.`package` in TikTokKeys.APP_PACKAGES) {
                request = intent
            }
        }
    }

    /**
     * Answers [request] with [errorCode] (0 shared, -2 cancelled, else failed) by starting the
     * caller's entry activity with it; returns that activity once it has handled the answer.
     */
    fun answer(request: Intent, errorCode: Int, errorMsg: String? = null): Activity {
        val entry = request.getStringExtra(TikTokKeys.EXTRA_CALLER_LOCAL_ENTRY)!!
        val intent = Intent()
            .setComponent(ComponentName(request.getStringExtra(TikTokKeys.EXTRA_CALLER_PACKAGE)!!, entry))
            .putExtra(TikTokKeys.EXTRA_TYPE, BaseResp.TYPE_SHARE)
            .putExtra(TikTokKeys.EXTRA_ERROR_CODE, errorCode)
            .putExtra(TikTokKeys.EXTRA_ERROR_MSG, errorMsg)
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(entry) as Class<Activity>
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** The example host's "tiktok install | uninstall | answer CODE" calls. */
    fun command(words: List<String>) {
        when (words.getOrNull(0)) {
            "install" -> install().also { println("TIKTOK installed $packageName") }
            "uninstall" -> uninstall().also { println("TIKTOK removed $packageName") }
            "answer" -> {
                val request = takeRequest() ?: return println("TIKTOK has no share request to answer")
                println(
                    "TIKTOK got hashtags ${request.getStringArrayListExtra(TikTokKeys.EXTRA_HASHTAGS)}, " +
                        "images ${request.getStringArrayListExtra(TikTokKeys.EXTRA_IMAGE_PATHS)}"
                )
                val code = words.getOrNull(1)?.toInt() ?: 0
                val activity = answer(request, code, if (code == 0) null else "stand-in answer $code")
                println("TIKTOK answered $code to ${activity.javaClass.name}, finishing: ${activity.isFinishing}")
            }
            else -> println("tiktok: install | uninstall | answer CODE")
        }
    }
}
