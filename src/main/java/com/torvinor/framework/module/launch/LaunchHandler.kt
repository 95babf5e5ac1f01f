/*
 * A lazily built singleton turns a URL into an ACTION_VIEW intent and starts it from the
 * application context.
 */
package com.torvinor.framework.module.launch

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.torvinor.framework.utils.ComboLog
import com.torvinor.openapi.ComboApplication

/**
 * Opens what lies outside the game: a URL in the device's browser.
 */
class LaunchHandler private constructor() {

    fun openUrl(url: String) {
        // NEW_TASK is needed because the application context, not an activity, starts the intent.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            ComboApplication.getContext().startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // When no app handles the URI, the failure is logged and nothing opens.
            ComboLog.w("no app opens $url", e)
        }
    }

    companion object {
        private val handler by lazy { LaunchHandler() }

        fun getInstance(): LaunchHandler = handler
    }
}
