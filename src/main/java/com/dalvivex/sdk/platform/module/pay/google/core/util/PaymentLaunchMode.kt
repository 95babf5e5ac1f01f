package com.dalvivex.sdk.platform.module.pay.google.core.util

import com.landaren.hotfix.runtime.patch.RuntimeDirector

/**
 * How the cashier URL is opened:
 *
 *  - [CUSTOM_TAB]       – load the URL inside a Chrome Custom Tab.
 *  - [EXTERNAL_BROWSER] – hand the URL off to the system browser via
 *                         `ACTION_VIEW`.
 */
enum class PaymentLaunchMode {
    /**
     * open() in PaymentBrowserLauncher has an exhaustive when over these, so a new constant needs
     * a branch there.
     */
    CUSTOM_TAB,
    EXTERNAL_BROWSER;

    companion object {
        @JvmField
        var m__m: RuntimeDirector? = null
    }
}
