/*
 * Stand-in for the Discord Social SDK's Android entry (an AAR that no public Maven repository
 * serves): only the member that the SDK calls. It keeps the activity that the SDK hands it, as
 * the SDK's native side would use it.
 */
package com.discord.socialsdk

import android.app.Activity
import java.lang.ref.WeakReference

object DiscordSocialSdkInit {

    private var engineActivity: WeakReference<Activity>? = null

    /** The activity that the game runs in; the native side shows its UI over it. */
    @JvmStatic
    fun setEngineActivity(activity: Activity) {
        engineActivity = WeakReference(activity)
    }
}
