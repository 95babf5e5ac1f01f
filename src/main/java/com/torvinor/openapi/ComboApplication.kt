/*
 * Remembers the Application passed to init. Through lifecycle callbacks it also keeps a weak
 * reference to the last activity created or resumed. init must run before getContext.
 */
package com.torvinor.openapi

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import java.lang.ref.WeakReference

/**
 * The application context and the activity in front, tracked from the activity lifecycle.
 */
object ComboApplication {

    /**
     * Reading it before init throws UninitializedPropertyAccessException.
     */
    private lateinit var application: Application

    /**
     * Weak, so holding it never keeps a finished activity in memory.
     */
    private var currentActivity: WeakReference<Activity>? = null

    private val tracker = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            currentActivity = WeakReference(activity)
        }

        override fun onActivityStarted(activity: Activity) {}

        override fun onActivityResumed(activity: Activity) {
            currentActivity = WeakReference(activity)
        }

        override fun onActivityPaused(activity: Activity) {}

        override fun onActivityStopped(activity: Activity) {}

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

        override fun onActivityDestroyed(activity: Activity) {
            // Only the activity held is cleared; destroying one in the background leaves the front
            // activity in place.
            if (currentActivity?.get() === activity) {
                currentActivity = null
            }
        }
    }

    @JvmStatic
    fun init(application: Application) {
        // A second init first unregisters the callbacks from the old Application, so they are
        // never registered twice.
        if (this::application.isInitialized) {
            this.application.unregisterActivityLifecycleCallbacks(tracker)
        }
        this.application = application
        application.registerActivityLifecycleCallbacks(tracker)
    }

    @JvmStatic
    fun getContext(): Context = application

    /**
     * Null before any activity is created, after the front one is destroyed, or once it has been
     * garbage collected.
     */
    @JvmStatic
    fun getCurrentActivity(): Activity? = currentActivity?.get()
}
