/*
 * Adapts the APM Logger to xCrash's ILogger, so the library's lines carry the APM tag prefix and
 * obey its enable switch.
 */
package com.landaren.astrolabe.crash_plugin.logger

import com.landaren.astrolabe.log.Logger
import xcrash.ILogger

/** xCrash's own log lines, written through the APM logger. */
class LoggerImpl(private val logger: Logger) : ILogger {
    /**
     * Debug and info lines appear only while the Logger is enabled. Warnings and errors are
     * written either way.
     */
    override fun d(tag: String, msg: String, tr: Throwable?) = logger.d(tag, msg, tr)
    override fun i(tag: String, msg: String, tr: Throwable?) = logger.i(tag, msg, tr)
    override fun w(tag: String, msg: String, tr: Throwable?) = logger.w(tag, msg, tr)
    override fun e(tag: String, msg: String, tr: Throwable?) = logger.e(tag, msg, tr)
}
