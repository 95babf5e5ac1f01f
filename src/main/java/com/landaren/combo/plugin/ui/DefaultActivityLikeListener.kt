package com.landaren.combo.plugin.ui

/**
 * What an interface hears from the screen that shows it; every event does nothing by default.
 */
open class DefaultActivityLikeListener {
    open fun onBackPressed() {}

    open fun onDestroyed() {}
}
