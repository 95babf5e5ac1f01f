/*
 * Stand-in for Android's activity manager, which Robolectric leaves out: it starts the
 * activities that the SDK asked for (those of this build, as the device would) on top of each
 * other, and destroys the ones that finished, resuming the one below; the one in front has the
 * window focus. Intents for other apps (a browser, ...) are answered once as asked for, and stay
 * asked for, for their own stand-ins.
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

    private const val SEEN = "system.ActivityManagerStandIn.seen"

    /** Runs what was asked since the last call; answers the new intents meant for other apps. */
    fun drive(): List<Intent> {
        val application = RuntimeEnvironment.getApplication() as Application
        val outside = mutableListOf<Intent>()
        val asked = generateSequence { shadowOf(application).nextStartedActivity }.toList()
        for (intent in asked) {
            val cls = intent.component?.className?.let { name ->
                try {
                    Class.forName(name).asSubclass(Activity::class.java)
                } catch (e: ClassNotFoundException) {
                    null
                }
            }
            if (cls == null) {
                if (!intent.hasExtra(SEEN)) {
                    outside.add(Intent(intent))
                }
                application.startActivity(intent.putExtra(SEEN, true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                continue
            }
            stack.lastOrNull()?.takeIf { it.resumed }?.let {
                it.controller.pause().windowFocusChanged(false)
                it.resumed = false
            }
            val running = Running(Robolectric.buildActivity(cls, intent).create(), false)
            stack.add(running)
            if (!running.controller.get().isFinishing) {
                running.controller.start().postCreate(null).resume().visible().windowFocusChanged(true)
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
            it.controller.resume().windowFocusChanged(true)
            it.resumed = true
        }
        return outside
    }
}
