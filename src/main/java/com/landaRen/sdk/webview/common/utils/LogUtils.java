/*
 * Puts "[webview] " before each message and passes it to ComboLog at the same level, so the web
 * view's lines can be picked out of the SDK log.
 */
package com.landaRen.sdk.webview.common.utils;

import com.torvinor.framework.utils.ComboLog;

/**
 * The web view's log calls, written to the SDK log with a "webview" mark.
 */
public final class LogUtils {
    private static final String PREFIX = "[webview] ";

    /**
     * Only the static calls are used; no instance is made.
     */
    private LogUtils() {
    }

    public static void d(String msg) {
        ComboLog.d(PREFIX + msg);
    }

    /**
     * The Throwable goes to ComboLog as given, after the prefixed message.
     */
    public static void d(String msg, Throwable t) {
        ComboLog.d(PREFIX + msg, t);
    }

    public static void i(String msg) {
        ComboLog.i(PREFIX + msg);
    }

    public static void w(String msg) {
        ComboLog.w(PREFIX + msg);
    }

    public static void e(String msg) {
        ComboLog.e(PREFIX + msg);
    }

    public static void e(String msg, Throwable t) {
        ComboLog.e(PREFIX + msg, t);
    }
}
