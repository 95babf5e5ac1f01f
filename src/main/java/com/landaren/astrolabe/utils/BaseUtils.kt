/*
 * init stores the application once and registers a lifecycle listener. The listener appends each
 * created activity's class name to a bounded deque, which currentActivityPathInfo reads under the
 * same lock. Most other helpers reach the system through the stored application. Before init they
 * return null, and isMainProcess returns true.
 */
package com.landaren.astrolabe.utils

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.os.Process

/**
 * The application the APM runs in: its storage, its process, and the pages (activities) the
 * player has gone through, for the crash record's page history.
 */
object BaseUtils {
    private const val SP_NAME = "apm_base_sp"
    private const val PAGE_HISTORY_SIZE = 10

    @Volatile
    private var app: Application? = null

    private val pageHistory = ArrayDeque<String>()

    /** The last pages opened, oldest first, joined by "->"; "" before the first page. */
    val currentActivityPathInfo: String
        get() = synchronized(pageHistory) { pageHistory.joinToString("->") }

    fun init(app: Application) {
        // Calling again with the same application returns early, so the listener is not registered
        // twice. A different application registers another listener.
        if (this.app === app) return
        this.app = app
        registerActivityLifecycleCallbacks(object : EmptyActivityLifecycleCallbacks() {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                synchronized(pageHistory) {
                    pageHistory.addLast(activity.javaClass.name)
                    // Keeps the last 10 names. The 11th created activity drops the oldest, so the
                    // path never holds more than PAGE_HISTORY_SIZE entries.
                    while (pageHistory.size > PAGE_HISTORY_SIZE) pageHistory.removeFirst()
                }
            }
        })
    }

    fun registerActivityLifecycleCallbacks(callbacks: Application.ActivityLifecycleCallbacks) {
        app?.registerActivityLifecycleCallbacks(callbacks)
    }

    fun isMainProcess(): Boolean {
        val app = app ?: return true
        // On API 28 and above, the name comes from Application.getProcessName(). Below that, it
        // comes from the running-process entry whose pid matches this process.
        val name = (if (Build.VERSION.SDK_INT >= 28) Application.getProcessName() else null)
            ?: getActivityManager()?.runningAppProcesses?.firstOrNull { it.pid == Process.myPid() }?.processName
        // A name that cannot be found counts as the main process.
        return name == null || name == app.packageName
    }

    fun getActivityManager(): ActivityManager? =
        app?.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager

    fun getSPImpl(context: Context): SharedPreferences =
        context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)

    fun getSPImpl(): SharedPreferences? = app?.let { getSPImpl(it) }

    fun getCustomSPImpl(name: String): SharedPreferences? =
        app?.getSharedPreferences(name, Context.MODE_PRIVATE)
}
