/*
 * Stand-in for androidx.core's core-ktx (an AAR served only by Google's repository, not Maven
 * Central): the one extension the SDK calls, the string as an android.net.Uri.
 */
@file:JvmName("UriKt")

package androidx.core.net

import android.net.Uri

fun String.toUri(): Uri = Uri.parse(this)
