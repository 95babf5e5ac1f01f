package com.landaren.astrolabe.utils

import android.app.ActivityManager
import android.content.Context
import android.os.Looper
import android.os.Process
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Lower-case hex md5 of the UTF-8 bytes. */
fun md5(text: String): String =
    MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

@JvmName("md5Of")
fun String.md5(): String = md5(this)

fun isMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

/** The device's local time now, in the form the crash records use (zone offset included). */
val localTimestamp: String?
    get() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH).format(Date())

/** This process's error state (a crash or an ANR the system saw), or null. */
fun getProcessErrorInfo(context: Context?): ActivityManager.ProcessErrorStateInfo? {
    val am = context?.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return null
    return runCatching { am.processesInErrorState?.firstOrNull { it.pid == Process.myPid() } }.getOrNull()
}
