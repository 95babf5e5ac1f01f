package com.landaren.sora.share.core

import android.app.Activity
import android.content.Context

/**
 * One share target. ShareManager keeps each under its identity, the platform id that the share
 * calls name, and hands it the share type and data; the platform reports back through the
 * ShareManager.dispatch* calls.
 */
interface Platform {
    fun init(context: Context)

    fun share(activity: Activity, shareType: String, data: ShareData)

    fun identity(): String
}
