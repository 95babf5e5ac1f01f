/*
 * Stand-in for the TikTok Business SDK and the TikTok events service; the SDK is not served on
 * Maven Central. initializeSdk succeeds when the config names the app id, the TikTok app id and
 * the app secret, and fails otherwise; it keeps and prints the events, identities and logouts it
 * is given once it has started.
 */
package com.tiktok

import android.app.Application
import com.tiktok.appevents.base.TTBaseEvent

object TikTokBusinessSdk {

    enum class LogLevel { NONE, INFO, WARN, DEBUG }

    interface TTInitCallback {
        fun success()

        fun fail(code: Int, msg: String?)
    }

    class TTConfig(val application: Application, val appSecret: String) {
        var appId: String = ""
            private set
        var ttAppId: String = ""
            private set
        var logLevel = LogLevel.INFO
            private set
        var debugMode = false
            private set
        var flushTimeInterval = 15
            private set

        fun setAppId(appId: String) = apply { this.appId = appId }

        fun setTTAppId(ttAppId: String) = apply { this.ttAppId = ttAppId }

        fun setLogLevel(level: LogLevel) = apply { logLevel = level }

        fun openDebugMode() = apply { debugMode = true }

        fun setFlushTimeInterval(seconds: Int) = apply { flushTimeInterval = seconds }
    }

    /** What reached the TikTok events service, one line each. */
    @JvmField
    val sent: MutableList<String> = mutableListOf()

    @Volatile
    var config: TTConfig? = null
        private set

    @JvmStatic
    fun initializeSdk(config: TTConfig, callback: TTInitCallback?) {
        val missing = listOf("app id" to config.appId, "TikTok app id" to config.ttAppId, "app secret" to config.appSecret)
            .filter { it.second.isBlank() }.map { it.first }
        if (missing.isNotEmpty()) {
            callback?.fail(1, "missing ${missing.joinToString()}")
            return
        }
        this.config = config
        send("init app=${config.appId} ttApp=${config.ttAppId} debug=${config.debugMode}")
        callback?.success()
    }

    @JvmStatic
    fun trackTTEvent(event: TTBaseEvent) {
        checkNotNull(config) { "TikTok Business SDK is not initialized" }
        send("event ${event.eventName} ${event.properties}")
    }

    @JvmStatic
    fun identify(externalId: String, externalUserName: String?, phoneNumber: String?, email: String?) {
        checkNotNull(config) { "TikTok Business SDK is not initialized" }
        send("identify $externalId")
    }

    @JvmStatic
    fun logout() {
        if (config != null) send("logout")
    }

    private fun send(line: String) {
        synchronized(sent) { sent.add(line) }
        println("TIKTOK <- $line")
    }
}
