/*
 * Stand-in for the Facebook SDK core (com.facebook.android:facebook-core). The real one is served
 * on Maven Central, but the libraries it needs (androidx core, legacy support, install referrer)
 * are not, and it talks to the maker's own hosts, so it cannot run here. The host initialises it
 * with the application id from the manifest meta-data com.facebook.sdk.ApplicationId, as with
 * the real one; its switches are kept so a run can show them.
 */
package com.facebook

import android.content.Context
import android.content.pm.PackageManager

object FacebookSdk {

    const val APPLICATION_ID_PROPERTY = "com.facebook.sdk.ApplicationId"

    @Volatile
    private var applicationId: String? = null

    var autoLogAppEventsEnabled = true
        private set
    var advertiserIDCollectionEnabled = false
        private set

    /** Initialises the SDK; without an application id in the manifest it stays uninitialised. */
    @JvmStatic
    fun sdkInitialize(context: Context) {
        applicationId = context.packageManager
            .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString(APPLICATION_ID_PROPERTY)?.takeIf { it.isNotEmpty() }
    }

    @JvmStatic
    fun isInitialized(): Boolean = applicationId != null

    @JvmStatic
    fun getApplicationId(): String = applicationId ?: throw FacebookSdkNotInitializedException()

    @JvmStatic
    fun setAutoLogAppEventsEnabled(flag: Boolean) {
        autoLogAppEventsEnabled = flag
    }

    @JvmStatic
    fun setAdvertiserIDCollectionEnabled(flag: Boolean) {
        advertiserIDCollectionEnabled = flag
    }
}

class FacebookSdkNotInitializedException : RuntimeException("The SDK has not been initialized, call FacebookSdk.sdkInitialize() first.")
