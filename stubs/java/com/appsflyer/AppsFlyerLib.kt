/*
 * Stand-in for the AppsFlyer SDK (com.appsflyer:af-android-sdk) and the AppsFlyer service. The
 * real SDK is served on Maven Central, but it sends to the maker's own hosts, which no setting
 * points at this machine, so it cannot run here. It keeps what it is given and prints it: the
 * dev key, starts and stops, the uninstall token, and each event; an event given while stopped
 * is dropped, as the real one drops it.
 */
package com.appsflyer

import android.content.Context

interface AppsFlyerConversionListener {
    fun onConversionDataSuccess(data: Map<String, Any>?)

    fun onConversionDataFail(error: String?)
}

class AppsFlyerLib private constructor() {

    /** What reached the AppsFlyer service, one line each. */
    val sent: MutableList<String> = mutableListOf()

    var devKey: String? = null
        private set
    var isStarted = false
        private set
    var isStopped = false
        private set
    var isDebugLog = false
        private set

    @Synchronized
    fun init(devKey: String, listener: AppsFlyerConversionListener?, context: Context): AppsFlyerLib {
        this.devKey = devKey
        send("init devKey=$devKey")
        return this
    }

    @Synchronized
    fun start(context: Context) {
        if (devKey == null || isStopped) return
        isStarted = true
        send("start")
    }

    @Synchronized
    fun stop(shouldStop: Boolean, context: Context) {
        if (isStopped == shouldStop) return
        isStopped = shouldStop
        if (shouldStop) isStarted = false
        send(if (shouldStop) "stop" else "resume")
    }

    fun setDebugLog(debug: Boolean) {
        isDebugLog = debug
    }

    @Synchronized
    fun logEvent(context: Context, eventName: String, eventValues: Map<String, Any>?) {
        if (isStopped) {
            println("APPSFLYER x dropped while stopped: $eventName")
            return
        }
        send("logEvent $eventName ${eventValues.orEmpty()}")
    }

    @Synchronized
    fun updateServerUninstallToken(context: Context, token: String) {
        send("uninstall token $token")
    }

    private fun send(line: String) {
        sent.add(line)
        println("APPSFLYER <- $line")
    }

    companion object {
        private val instance = AppsFlyerLib()

        @JvmStatic
        fun getInstance(): AppsFlyerLib = instance
    }
}
