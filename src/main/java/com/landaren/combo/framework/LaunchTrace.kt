package com.landaren.combo.framework

import java.util.UUID

/**
 * One id for this launch of the game (this process), so the reports of one launch can be told
 * apart from those of the next.
 */
object LaunchTrace {

    private val launchTraceId = UUID.randomUUID().toString()

    @JvmStatic
    fun getLaunchTraceId(): String? = launchTraceId
}
