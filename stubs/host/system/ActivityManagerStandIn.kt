/*
 * Stand-in for Android's activity manager, which Robolectric leaves out: it starts the
 * activities that the SDK asked for (those of this build, as the device would), and destroys the
 * ones that finished. Intents for other apps (a browser, ...) are handed back as asked for.
 */
package system

import android.app.Activity
import android.app.Application
import android.content.Intent
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

object ActivityManagerStandIn {

    /** The activities started here, each with whether it got as far as resumed. */
    private val running = LinkedHashMap<ActivityController<out Activity>, Boolean>()

    /** Runs what was asked since the last call; answers the intents meant for other apps. */
    fun drive(): List<Intent> {
        val application = RuntimeEnvironment.getApplication() as Application
        val outside = mutableListOf<Intent>()
        while (true) {
            val intent = shadowOf(application).nextStartedActivity ?: break
            val cls = intent.component?.className?.let { name ->
                try {
                    Class.forName(name).asSubclass(Activity::class.java)
                } catch (e: ClassNotFoundException) {
                    null
                }
            }
            if (cls == null) {
                outside.add(intent)
                continue
            }
            val controller = Robolectric.buildActivity(cls, intent).create()
            val resumed = !controller.get().isFinishing
            if (resumed) {
                controller.start().postCreate(null).resume().visible()
            }
            running[controller] = resumed
        }
        for ((controller, resumed) in running.filter { it.key.get().isFinishing }) {
            running.remove(controller)
            if (resumed) {
                controller.pause().stop()
            }
            controller.destroy()
        }
        return outside
    }
}
