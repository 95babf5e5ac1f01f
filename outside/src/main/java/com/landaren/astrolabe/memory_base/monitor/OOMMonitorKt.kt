@file:JvmName("OOMMonitorKt")

package com.landaren.astrolabe.memory_base.monitor

private const val MAX_FIND_OOM_LAYER = 27

// Walks the cause chain looking for an OutOfMemoryError, up to a fixed depth.
internal fun Throwable.findOOM(): OutOfMemoryError? {
    var throwable: Throwable? = this
    var layer = 0
    while (throwable != null) {
        if (throwable is OutOfMemoryError) {
            return throwable
        }
        layer += 1
        throwable = throwable.cause
        // This checks the throwable and at most 27 causes, so a cyclic cause chain still ends.
        if (layer > MAX_FIND_OOM_LAYER) {
            return null
        }
    }
    return null
}
