/*
 * Stand-in for Android's activity manager, which Robolectric leaves out: it starts the
 * activities that the SDK asked for (those of this build, as the device would) on top of each
 * other, and destroys the ones that finished, resuming the one below. Intents for other apps
 * (a browser, ...) are handed back as asked for.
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

    private class Running(val controller: ActivityController<out Activity>, var resumed: Boolean)

    /** The activities started here, the top one last. */
    private val stack = mutableListOf<Running>()

    /** Forgets the activities of an earlier run (a test's application is new each time). */
    fun reset() {
        stack.clear()
    }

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
            stack.lastOrNull()?.takeIf { it.resumed }?.let {
                it.controller.pause()
                it.resumed = false
            }
            val running = Running(Robolectric.buildActivity(cls, intent).create(), false)
            stack.add(running)
            if (!running.controller.get().isFinishing) {
                running.controller.start().postCreate(null).resume().visible()
                running.resumed = true
            }
        }
        for (running in stack.filter { it.controller.get().isFinishing }) {
            stack.remove(running)
            if (running.resumed) {
                running.controller.pause()
            }
            running.controller.stop().destroy()
        }
        stack.lastOrNull()?.takeIf { !it.resumed }?.let {
            it.controller.resume()
            it.resumed = true
        }
        return outside
    }
}
