/*
 * Stand-in for xCrash's logger interface (xCrash, the crash-capturing library, is an AAR with
 * native parts, and this code calls members that only a modified build of it has).
 */
package xcrash

interface ILogger {
    fun d(tag: String, msg: String, tr: Throwable?)
    fun i(tag: String, msg: String, tr: Throwable?)
    fun w(tag: String, msg: String, tr: Throwable?)
    fun e(tag: String, msg: String, tr: Throwable?)
}
