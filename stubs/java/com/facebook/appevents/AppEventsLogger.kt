/*
 * Stand-in for the Facebook SDK core's app events logger (see com/facebook/FacebookSdk.kt): each
 * event is kept, with the application id it was logged for, and printed.
 */
package com.facebook.appevents

import android.content.Context
import com.facebook.FacebookSdk

class AppEventsLogger private constructor(private val applicationId: String) {

    fun logEvent(eventName: String) {
        synchronized(sent) { sent.add(eventName) }
        println("META <- logEvent $eventName (app $applicationId)")
    }

    companion object {
        /** The events that reached the app events service, in order. */
        @JvmField
        val sent: MutableList<String> = mutableListOf()

        @JvmStatic
        fun newLogger(context: Context): AppEventsLogger = AppEventsLogger(FacebookSdk.getApplicationId())
    }
}
