/*
 * Stand-in for the device fingerprint SDK (and its fingerprint server), which cannot be had
 * here: the fingerprint is a digest of the device's build fields and the SDK's device id, so it
 * is the same for one device and differs between devices. Listeners hear of a fingerprint that
 * differs from the one obtained before.
 */
package com.landaren.combo.devicefingerprint

import android.os.Build
import com.landaren.combo.info.SDKInfo
import java.security.MessageDigest

class DeviceFPProxy private constructor() {

    private val listeners = mutableListOf<() -> Unit>()
    private var last: String? = null

    fun obtain(): String? {
        val source = listOf(Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE, SDKInfo.deviceId())
            .joinToString("|")
        val fingerprint = MessageDigest.getInstance("SHA-256").digest(source.toByteArray())
            .joinToString("") { "%02x".format(it) }.take(32)
        val changed = synchronized(this) { (last != null && last != fingerprint).also { last = fingerprint } }
        if (changed) listeners.toList().forEach { it() }
        return fingerprint
    }

    @Synchronized
    fun registerFingerprintChangeListener(listener: () -> Unit) {
        listeners.add(listener)
    }

    companion object {
        private val instance = DeviceFPProxy()

        @JvmStatic
        fun getInstance(): DeviceFPProxy? = instance
    }
}
