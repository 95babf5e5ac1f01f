package com.torvinor.support.base

import android.app.Activity

/**
 * The SDK's own screens: a back press goes to [onBackInvoked], and every finish ends with the
 * exit transition that [onExitAnim] picks (none, unless a screen gives its own).
 */
open class BaseLifeCyleActivity : Activity() {

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        onBackInvoked()
    }

    open fun onBackInvoked() {
        @Suppress("DEPRECATION")
        super.onBackPressed()
    }

    override fun finish() {
        super.finish()
        onExitAnim()
    }

    open fun onExitAnim() {
        @Suppress("DEPRECATION")
        overridePendingTransition(0, 0)
    }
}
