package com.landaren.astrolabe.core.common

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

private val counter = AtomicInteger()

private fun daemon(name: String) = ThreadFactory { r ->
    Thread(r, "$name-${counter.incrementAndGet()}").apply { isDaemon = true }
}

/** The APM's background work: delayed checks and the crash upload tasks. */
val executor: ScheduledExecutorService = Executors.newScheduledThreadPool(2, daemon("apm-executor"))

/** Work that must run one at a time, in order (the start-up dump uploads, attachments). */
val singleExecutor: ExecutorService = Executors.newSingleThreadExecutor(daemon("apm-single"))
