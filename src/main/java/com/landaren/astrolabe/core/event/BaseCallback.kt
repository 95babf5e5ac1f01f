package com.landaren.astrolabe.core.event

import com.landaren.astrolabe.log.log

/** What to do once an event reached the server, or failed to (code, message). */
class BaseCallback(
    val onSuccess: () -> Unit,
    val onFailure: (Int, String?) -> Unit
) {
    companion object {
        /** Only logs the outcome. */
        val easyLogCallback = BaseCallback(
            { log.i("BaseCallback", "report success") },
            { code, msg -> log.w("BaseCallback", "report failed: $code $msg") }
        )
    }
}
