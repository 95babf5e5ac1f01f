package com.landaren.combo.plugin.ui

/**
 * The lifecycle of a replaceable interface, as the activity that shows it goes through it.
 */
interface IUILifecycle {
    fun onCreate() {}

    fun onResume() {}

    fun onPause() {}

    fun onDestroy() {}

    companion object {
        /** For an interface that needs no presenter. */
        @JvmField
        val NONE: IUILifecycle = object : IUILifecycle {}
    }
}
