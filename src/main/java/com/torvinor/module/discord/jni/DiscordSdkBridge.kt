/*
 * Wraps a native library behind a singleton. `init` passes the engine activity on, starts the
 * native layer and begins a main-thread loop that calls `nativeRunCallbacks`, so queued native SDK
 * events are only processed while that loop runs. Those events come back through the JvmStatic
 * `onNative` methods, which repost them to the main looper and hand them to whichever listener is
 * currently set. Other public calls are skipped, or return a default, until `init` succeeds, and
 * `destroy` stops the loop before tearing down the native side.
 */
package com.torvinor.module.discord.jni

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.discord.socialsdk.DiscordSocialSdkInit

object DiscordSdkBridge {

    const val STATUS_DISCONNECTED = 0
    const val STATUS_CONNECTING = 1
    const val STATUS_CONNECTED = 2
    const val STATUS_READY = 3
    const val STATUS_RECONNECTING = 4
    const val STATUS_DISCONNECTING = 5
    const val STATUS_HTTP_WAIT = 6

    const val TICK_MS = 100L

    /**
     * Listeners are volatile, so a value set from any thread is seen when the posted callback
     * reads it. A null listener simply drops the event.
     */
    @Volatile var statusListener: ((status: Int, error: Int, detail: Int) -> Unit)? = null

    @Volatile var connectionFailureListener: ((operationId: Long, errorCode: Int, message: String) -> Unit)? = null

    @Volatile var tokenRefreshListener: (() -> Unit)? = null

    @Volatile var presenceResultListener: ((operationId: Long, success: Boolean, errorCode: Int, message: String) -> Unit)? = null

    private var initialized = false
    private val mainHandler = Handler(Looper.getMainLooper())
    private var tick: Runnable? = null

    /**
     * Evaluated once, when the object is first used. A failed load is recorded as false rather
     * than thrown, and every later `init` then returns false.
     */
    val libraryLoaded: Boolean =
        runCatching { System.loadLibrary("discord_bridge") }.isSuccess

    fun init(activity: Activity): Boolean {
        if (!libraryLoaded) return false
        // The activity is passed on every `init`, even after the native side is up, so a newer
        // activity is handed to the SDK too. Only a failure here, not a repeat call, stops `init`.
        if (runCatching { DiscordSocialSdkInit.setEngineActivity(activity) }.isFailure) {
            return false
        }
        // Repeat calls return before `nativeInit`, so the native layer and the loop start once
        // until `destroy` clears the flag.
        if (initialized) return true
        if (runCatching { nativeInit() }.isFailure) return false
        startTick()
        // The flag is set only after the loop starts. If `nativeInit` throws, `initialized` stays
        // false and a later `init` tries again.
        return true.also { initialized = true }
    }

    fun updateTokenAndConnect(accessToken: String, operationId: Long) {
        if (initialized) nativeUpdateTokenAndConnect(accessToken, operationId)
    }

    fun disconnect() {
        if (initialized) nativeDisconnect()
    }

    /**
     * Before `init`, or after `destroy`, this reports `STATUS_DISCONNECTED` without calling native
     * code.
     */
    fun getStatus(): Int = if (initialized) nativeGetStatus() else STATUS_DISCONNECTED

    @Suppress("LongParameterList")
    fun updateRichPresence(
        name: String?,
        type: String?,
        details: String?,
        state: String?,
        largeImage: String?,
        largeText: String?,
        smallImage: String?,
        smallText: String?,
        largeUrl: String?,
        smallUrl: String?,
        startTimestamp: Long,
        partyCurrent: Int,
        partyMax: Int,
        button1Label: String?,
        button1Url: String?,
        button2Label: String?,
        button2Url: String?,
        operationId: Long
    ) {
        if (!initialized) return
        // Null strings become empty, except `type`, which defaults to "Playing", because the
        // native signature takes non-null Strings.
        nativeUpdateRichPresence(
            name ?: "", type ?: "Playing", details ?: "", state ?: "",
            largeImage ?: "", largeText ?: "", smallImage ?: "", smallText ?: "",
            largeUrl ?: "", smallUrl ?: "",
            startTimestamp, partyCurrent, partyMax,
            button1Label ?: "", button1Url ?: "", button2Label ?: "", button2Url ?: "",
            operationId
        )
    }

    fun clearRichPresence() {
        if (initialized) nativeClearRichPresence()
    }

    fun destroy() {
        // The pending loop run is removed from the queue before `nativeDestroy` runs.
        stopTick()
        if (initialized) {
            nativeDestroy()
            initialized = false
        }
    }

    // Pumps native SDK callbacks on the main thread every TICK_MS.
    private fun startTick() {
        // Clears any earlier loop so that only one is queued at a time.
        stopTick()
        val pump = object : Runnable {
            override fun run() {
                // Exceptions from native callbacks are swallowed, so the `postDelayed` below still
                // runs and the loop keeps going.
                runCatching { nativeRunCallbacks() }
                mainHandler.postDelayed(this, TICK_MS)
            }
        }
        mainHandler.post(pump)
        // Each run reposts this same object, so holding it lets `stopTick`'s `removeCallbacks`
        // remove whichever run is pending.
        tick = pump
    }

    private fun stopTick() {
        tick?.let { mainHandler.removeCallbacks(it) }
        tick = null
    }

    @JvmStatic
    fun onNativeStatusChanged(status: Int, error: Int, detail: Int) {
        // Reposted rather than invoked directly, so listeners run on the main thread whichever
        // thread native code calls from.
        mainHandler.post { statusListener?.invoke(status, error, detail) }
    }

    @JvmStatic
    fun onNativeConnectionFailed(operationId: Long, errorCode: Int, message: String?) {
        // A null message from native becomes an empty string for the listener's non-null
        // parameter.
        mainHandler.post { connectionFailureListener?.invoke(operationId, errorCode, message ?: "") }
    }

    @JvmStatic
    fun onNativeTokenRefreshRequired() {
        mainHandler.post { tokenRefreshListener?.invoke() }
    }

    @JvmStatic
    fun onNativePresenceResult(operationId: Long, success: Boolean, errorCode: Int, message: String?) {
        // The same null-to-empty conversion applies here, and the operation id is passed through
        // so callers can match results to requests.
        mainHandler.post { presenceResultListener?.invoke(operationId, success, errorCode, message ?: "") }
    }

    private external fun nativeInit()
    private external fun nativeUpdateTokenAndConnect(accessToken: String, operationId: Long)
    private external fun nativeDisconnect()
    private external fun nativeGetStatus(): Int

    @Suppress("LongParameterList")
    private external fun nativeUpdateRichPresence(
        name: String,
        type: String,
        details: String,
        state: String,
        largeImage: String,
        largeText: String,
        smallImage: String,
        smallText: String,
        largeUrl: String,
        smallUrl: String,
        startTimestamp: Long,
        partyCurrent: Int,
        partyMax: Int,
        button1Label: String,
        button1Url: String,
        button2Label: String,
        button2Url: String,
        operationId: Long
    )

    private external fun nativeClearRichPresence()
    private external fun nativeDestroy()
    private external fun nativeRunCallbacks()
}
