/*
 * Starts one background thread on first access and exposes a Handler bound to its looper.
 */
package com.landaren.astrolabe.memory_base.loop

import android.os.Handler
import android.os.HandlerThread

internal object LoopThread : HandlerThread("LoopThread") {

    internal val LOOP_HANDLER: Handler

    init {
        start()
        LOOP_HANDLER = Handler(looper)
    }

}
