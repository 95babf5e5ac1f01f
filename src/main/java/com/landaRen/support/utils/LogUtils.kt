/*
 * Hands each message to ComboLog at the same level, with a Throwable that Java callers may leave
 * out.
 */
package com.landaRen.support.utils

import com.torvinor.framework.utils.ComboLog

/** The support modules' log, written to the SDK's log. */
object LogUtils {

    /**
     * A null message is passed on as the text "null" rather than failing.
     */
    @JvmStatic
    @JvmOverloads
    fun d(message: String?, t: Throwable? = null) = ComboLog.d(message.toString(), t)

    @JvmStatic
    @JvmOverloads
    fun i(message: String?, t: Throwable? = null) = ComboLog.i(message.toString(), t)

    @JvmStatic
    @JvmOverloads
    fun w(message: String?, t: Throwable? = null) = ComboLog.w(message.toString(), t)

    @JvmStatic
    @JvmOverloads
    fun e(message: String?, t: Throwable? = null) = ComboLog.e(message.toString(), t)
}
