package com.dalvivex.sdk.platform.module.pay.webcheckout.ui

import android.app.Activity
import android.content.Intent

/**
 * Opens the checkout screen for [url] and the session [sessionId]. The screen
 * (WebCheckoutWebActivity) joins the build with the external payments (issue 12).
 */
object WebCheckoutFrontendLauncher {

    private const val SCREEN = "com.dalvivex.sdk.platform.module.pay.webcheckout.ui.WebCheckoutWebActivity"

    @JvmStatic
    fun launch(activity: Activity, url: String, sessionId: String) {
        activity.startActivity(
            Intent().setClassName(activity, SCREEN).putExtra("extra_google_pay_web_url", url).putExtra("extra_web_checkout_session_id", sessionId)
        )
    }
}
