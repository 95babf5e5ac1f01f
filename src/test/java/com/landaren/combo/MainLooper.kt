package com.landaren.combo

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main thread's queue until [done] holds (answers of the net layer land there). */
fun idleMainUntil(timeoutMillis: Long = 5000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done() || System.currentTimeMillis() > end) return
        Thread.sleep(10)
    }
}
