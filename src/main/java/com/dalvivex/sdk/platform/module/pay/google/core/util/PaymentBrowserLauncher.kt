/*
 * Opens a cashier URL from an activity, first trying to swap it for a cross-login URL from the
 * passport module, then loading it in a Custom Tab or the system browser. launch reports the
 * start, resolves the URL (or skips that step when no passport module exists) and passes the
 * chosen URL to open, which picks the mode and falls back to openExternal if the Custom Tab
 * throws. Without a redirect, onFailed is reached only from openExternal's catch, and every
 * successful path ends in onLaunched. Each method first asks m__m whether to redirect and, if so,
 * forwards its arguments through invocationDispatch and returns.
 */
package com.dalvivex.sdk.platform.module.pay.google.core.util

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import com.torvinor.framework.utils.ComboLog
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.dalvivex.sdk.platform.PassportOSHelper
import com.dalvivex.sdk.platform.common.utils.BusinessDataReportClient

/**
 * Open the cashier URL. When passport is available, a cross-login URL is
 * resolved first via `getCrossTokenUrlBySToken`; on failure or an empty
 * result the original URL is used. The URL is then opened in one of two modes:
 *
 *  - [PaymentLaunchMode.CUSTOM_TAB]: inside a Chrome Custom Tab, falling back
 *    to the system browser if that fails.
 *  - [PaymentLaunchMode.EXTERNAL_BROWSER]: in the system browser via
 *    `ACTION_VIEW`.
 */
object PaymentBrowserLauncher {
    /**
     * When non-null and isRedirect returns true for a method's index (0 for launch, 1 for open, 2
     * for openExternal), that method hands its arguments to invocationDispatch instead of running
     * its own body.
     */
    @JvmField
    var m__m: RuntimeDirector? = null
    const val TAG = "PaymentBrowserLauncher"

    fun launch(
        activity: Activity,
        url: String,
        mode: PaymentLaunchMode,
        reportClient: BusinessDataReportClient,
        launchScene: String,
        onLaunched: () -> Unit,
        onFailed: (Throwable) -> Unit,
    ) {
        if (m__m?.isRedirect(0) == true) {
            m__m?.invocationDispatch(
                0, this, activity, url, mode, reportClient, launchScene, onLaunched, onFailed
            )
            return
        }

        reportClient.reportStarting(launchScene, "Resolving cross-login for cashier (mode=$mode)")

        val passportModule = PassportOSHelper.passportPlatform()
        if (passportModule == null) {
            ComboLog.w("$TAG: passport unavailable, opening cashier URL without cross-login")
            reportClient.reportSuccess(launchScene, "Passport unavailable, opening URL directly")
            open(activity, url, mode, reportClient, launchScene, onLaunched, onFailed)
            return
        }

        // Both callbacks go on to open, so a failed resolution never stops the launch. A null or
        // empty resolved value falls back to the original url, so resolved "" opens url unchanged.
        passportModule.getCrossTokenUrlBySToken(
            url,
            { resolved ->
                val finalUrl = resolved.takeIf { !it.isNullOrEmpty() } ?: url
                ComboLog.d("$TAG: cross-login resolved (used=${!resolved.isNullOrEmpty()}), " +
                        "opening mode=$mode")
                // This success report is sent even when resolution returned empty and the original
                // URL is used; the debug log's used flag is what tells the two cases apart.
                reportClient.reportSuccess(launchScene, "Cross-login resolved, launching $mode")
                open(activity, finalUrl, mode, reportClient, launchScene, onLaunched, onFailed)
            },
            { errorCode, errorMsg ->
                ComboLog.w("$TAG: cross-login failed ($errorCode: $errorMsg), opening cashier URL directly")
                // No Throwable exists for a passport error, so null is passed and the code and
                // message go into the text instead.
                reportClient.reportFailure(
                    launchScene, null,
                    "Cross-login failed (code=$errorCode: $errorMsg), opening URL directly"
                )
                open(activity, url, mode, reportClient, launchScene, onLaunched, onFailed)
            },
        )
    }

    private fun open(
        activity: Activity,
        url: String,
        mode: PaymentLaunchMode,
        reportClient: BusinessDataReportClient,
        launchScene: String,
        onLaunched: () -> Unit,
        onFailed: (Throwable) -> Unit,
    ) {
        if (m__m?.isRedirect(1) == true) {
            m__m?.invocationDispatch(
                1, this, activity, url, mode, reportClient, launchScene, onLaunched, onFailed
            )
            return
        }

        when (mode) {
            PaymentLaunchMode.CUSTOM_TAB -> {
                try {
                    val customTabsIntent = CustomTabsIntent.Builder().build()
                    // Browsers that honor this application-id extra can reuse the same window for
                    // intents from this package instead of opening a new one each time.
                    customTabsIntent.intent.putExtra(
                        "com.android.browser.application_id", activity.packageName
                    )
                    customTabsIntent.launchUrl(activity, Uri.parse(url))
                    // Runs only if launchUrl returned without throwing, so it means the intent was
                    // dispatched, not that the page loaded.
                    onLaunched()
                } catch (t: Throwable) {
                    // Any Throwable, such as no activity able to handle the intent, triggers a
                    // second try through ACTION_VIEW. The caller sees onFailed only if that second
                    // try also fails.
                    ComboLog.w("$TAG: custom tab failed, falling back to external browser: ${t.message}")
                    openExternal(activity, url, reportClient, launchScene, onLaunched, onFailed)
                }
            }
            PaymentLaunchMode.EXTERNAL_BROWSER -> {
                openExternal(activity, url, reportClient, launchScene, onLaunched, onFailed)
            }
        }
    }

    private fun openExternal(
        activity: Activity,
        url: String,
        reportClient: BusinessDataReportClient,
        launchScene: String,
        onLaunched: () -> Unit,
        onFailed: (Throwable) -> Unit,
    ) {
        if (m__m?.isRedirect(2) == true) {
            m__m?.invocationDispatch(
                2, this, activity, url, reportClient, launchScene, onLaunched, onFailed
            )
            return
        }

        try {
            // startActivity throws when no installed app can view the URI; the catch below turns
            // that into a report and onFailed.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            activity.startActivity(intent)
            onLaunched()
        } catch (t: Throwable) {
            ComboLog.e("$TAG: failed to open external browser: ${t.message}")
            // The failure is reported before onFailed runs, so it is recorded even if the caller's
            // callback throws.
            reportClient.reportFailure(launchScene, t, "Failed to open external browser: ")
            onFailed(t)
        }
    }
}
