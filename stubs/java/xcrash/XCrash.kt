/*
 * Stand-in for xCrash (the crash-capturing library, an AAR with native parts; this code calls
 * members that only a modified build of it has). Java only: it installs the default
 * uncaught-exception handler and writes a tombstone for each Java crash, watches the main
 * thread for ANRs, and hands each tombstone's path to the callbacks. Native crashes cannot be
 * caught without the native library, so the native handler captures nothing.
 */
package xcrash

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import org.json.JSONObject
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

object XCrash {
    @Volatile
    private var logDir: String? = null
    @Volatile
    internal var logger: ILogger? = null
    @Volatile
    internal var deleteCallback: ((List<String>) -> Unit)? = null

    private val keyData = LinkedHashMap<String, String>()
    private val customData = LinkedHashMap<String, String>()
    private var appVersion = ""
    private var processName = ""
    private var startTime = Date()
    private var anrWatchdog: AnrWatchdog? = null

    /** 0 when started; -1 without a context. */
    @Synchronized
    fun init(ctx: Context?, params: InitParameters): Int {
        if (ctx == null) return -1
        val dir = params.logDir?.takeIf { it.isNotEmpty() } ?: File(ctx.filesDir, "tombstones").absolutePath
        File(dir).mkdirs()
        logDir = dir
        logger = params.logger
        appVersion = params.appVersion ?: ""
        processName = ctx.packageName
        startTime = Date()
        JavaCrashHandler.callback = if (params.javaEnabled) params.javaCallback else null
        if (params.javaEnabled) JavaCrashHandler.install()
        anrWatchdog?.stopped = true
        anrWatchdog = if (params.anrEnabled) AnrWatchdog(params.anrCallback).also { it.start() } else null
        return 0
    }

    @Synchronized
    fun setKeyData(key: String?, value: String?) {
        if (key != null) keyData[key] = value ?: ""
    }

    @Synchronized
    fun setCustomData(key: String?, value: String?) {
        if (key != null) customData[key] = value ?: ""
    }

    @Synchronized
    fun clearCustomData() = customData.clear()

    fun getLogDir(): String? = logDir

    /**
     * For native crashes, whose attachment records the native handler writes; the stand-in
     * catches none, so it only logs the setting.
     */
    fun setAttachmentCrashRecordConfig(enable: Boolean, uuid: String?) {
        logger?.d(TAG, "attachment crash record: $enable $uuid", null)
    }

    /** Told of the tombstones that xCrash itself deletes (clearAllTombstones). */
    fun setTombstoneDeleteCallback(callback: (List<String>) -> Unit) {
        deleteCallback = callback
    }

    /** Writes one tombstone and answers its path, or null (then the content is the emergency). */
    @Synchronized
    internal fun writeTombstone(type: String, thread: Thread, stack: String): Pair<String?, String> {
        val now = Date()
        val content = buildString {
            append("*** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***\n")
            header("Tombstone maker", "xCrash stand-in")
            header("Crash type", type)
            header("Start time", TIME.format(startTime))
            header("Crash time", TIME.format(now))
            header("App version", appVersion)
            header("API level", Build.VERSION.SDK_INT.toString())
            header("OS version", Build.VERSION.RELEASE ?: "")
            header("Manufacturer", Build.MANUFACTURER ?: "")
            header("Model", Build.MODEL ?: "")
            header("Build fingerprint", Build.FINGERPRINT ?: "")
            append("pid: ${Process.myPid()}, tid: ${thread.id}, name: ${thread.name}  >>> $processName <<<\n\n")
            section("java stacktrace", stack)
            section("foreground", "yes")
            keyData.forEach { (k, v) -> section(k, v) }
            if (customData.isNotEmpty()) section("CustomData", JSONObject(customData).toString())
        }
        return try {
            val dir = logDir ?: return null to content
            val file = File(dir, "tombstone_%020d_%s__%s.%s.xcrash".format(
                SEQ.updateAndGet { maxOf(it + 1, now.time * 1000) }, appVersion, processName, type))
            file.writeText(content)
            file.absolutePath to content
        } catch (e: Exception) {
            logger?.e(TAG, "write tombstone failed", e)
            null to content
        }
    }

    private fun StringBuilder.header(key: String, value: String) = append("$key: '$value'\n")

    internal fun StringBuilder.section(key: String, value: String) =
        append("$key:\n").append(value.lines().filter { it.isNotEmpty() }.joinToString("") { "$it\n" }).append("\n")

    class InitParameters {
        internal var javaEnabled = true
        internal var nativeEnabled = true
        internal var anrEnabled = true
        internal var appVersion: String? = null
        internal var logDir: String? = null
        internal var logger: ILogger? = null
        internal var javaCallback: ((String?, String?) -> Unit)? = null
        internal var nativeCallback: ((String?, String?) -> Unit)? = null
        internal var anrCallback: ((String?, String?) -> Unit)? = null

        fun enableJavaCrashHandler() = apply { javaEnabled = true }
        fun disableJavaCrashHandler() = apply { javaEnabled = false }
        fun enableNativeCrashHandler() = apply { nativeEnabled = true }
        fun disableNativeCrashHandler() = apply { nativeEnabled = false }
        fun enableAnrCrashHandler() = apply { anrEnabled = true }
        fun disableAnrCrashHandler() = apply { anrEnabled = false }
        fun setAppVersion(v: String?) = apply { appVersion = v }
        fun setLogDir(v: String?) = apply { logDir = v }
        fun setLogger(v: ILogger?) = apply { logger = v }
        fun setJavaCallback(cb: (logPath: String?, emergency: String?) -> Unit) = apply { javaCallback = cb }
        fun setNativeCallback(cb: (logPath: String?, emergency: String?) -> Unit) = apply { nativeCallback = cb }
        fun setAnrCallback(cb: (logPath: String?, emergency: String?) -> Unit) = apply { anrCallback = cb }

        /** Network dumps are a native feature; the stand-in writes none. */
        fun setNativeDumpNetwork(v: Boolean) = this
        fun setJavaDumpNetworkInfo(v: Boolean) = this
        fun setAnrCheckProcessState(v: Boolean) = this
    }

    /** Writes the tombstone, tells the callback, then hands the crash on as before. */
    private object JavaCrashHandler : Thread.UncaughtExceptionHandler {
        @Volatile
        var callback: ((String?, String?) -> Unit)? = null
        private var previous: Thread.UncaughtExceptionHandler? = null

        @Synchronized
        fun install() {
            val current = Thread.getDefaultUncaughtExceptionHandler()
            if (current !== this) {
                previous = current
                Thread.setDefaultUncaughtExceptionHandler(this)
            }
        }

        override fun uncaughtException(t: Thread, e: Throwable) {
            callback?.let { cb ->
                try {
                    val stack = StringWriter().also { e.printStackTrace(PrintWriter(it)) }.toString()
                    val (path, content) = writeTombstone("java", t, stack)
                    cb(path, if (path == null) content else null)
                } catch (ex: Throwable) {
                    logger?.e(TAG, "java crash handling failed", ex)
                }
            }
            previous?.uncaughtException(t, e) ?: e.printStackTrace()
        }
    }

    /**
     * Posts a tick to the main thread; when a tick waits longer than the timeout while the main
     * thread is busy handling a message, that is an ANR: the main thread's stack is written.
     */
    private class AnrWatchdog(private val callback: ((String?, String?) -> Unit)?) : Thread("xcrash-anr") {
        @Volatile
        var stopped = false

        init {
            isDaemon = true
        }

        override fun run() {
            val main = Looper.getMainLooper()
            val handler = Handler(main)
            while (!stopped) {
                val done = AtomicBoolean(false)
                handler.post { done.set(true) }
                val posted = System.currentTimeMillis()
                var reported = false
                while (!done.get() && !stopped) {
                    sleep(200)
                    if (!reported && System.currentTimeMillis() - posted > TIMEOUT_MS && inMessage(main.thread)) {
                        reported = true
                        val stack = main.thread.stackTrace.joinToString("\n") { "\tat $it" }
                        val (path, content) = writeTombstone("anr", main.thread, stack)
                        runCatching { callback?.invoke(path, if (path == null) content else null) }
                    }
                }
                sleep(TIMEOUT_MS / 5)
            }
        }

        private fun inMessage(thread: Thread) =
            thread.stackTrace.any { it.className == "android.os.Handler" && it.methodName == "dispatchMessage" }
    }

    private const val TAG = "xcrash"
    private const val TIMEOUT_MS = 5000L
    private val SEQ = AtomicLong()
    internal val TIME = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH)
}
