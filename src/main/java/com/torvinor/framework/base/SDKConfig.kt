/*
 * One shared instance reads ComboApplication's current activity afresh on every call, so nothing
 * is cached between calls.
 */
package com.torvinor.framework.base

import android.app.Activity
import com.torvinor.openapi.ComboApplication

/** The game's activity, as ComboApplication tracks the activity in front. */
class SDKConfig private constructor() {

    /**
     * Throws IllegalStateException when no activity is in front; activityInit tests for that
     * without throwing.
     */
    val activity: Activity
        get() = ComboApplication.getCurrentActivity() ?: throw IllegalStateException("no activity in front")

    fun activityInit(): Boolean = ComboApplication.getCurrentActivity() != null

    companion object {
        private val instance = SDKConfig()

        @JvmStatic
        fun getInstance(): SDKConfig = instance
    }
}
