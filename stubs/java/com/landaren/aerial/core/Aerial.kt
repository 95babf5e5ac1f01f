/*
 * Stand-in for the aerial attribution SDK and its server, which cannot be had here. It keeps
 * what it is given and prints it: the config it was started with, the provider values, and each
 * report with the extra values its providers add. Reports given before init wait and go out at
 * init; after disable() nothing goes out until the next init. At init it tells the referrer
 * tracker, once a process, what it found as the install referrer: "referrer_is_null" when the
 * app has no installer, else "referrer_is_organic".
 */
package com.landaren.aerial.core

import com.landaren.aerial.core.api.IExtraParamProvider

class Aerial private constructor() {

    /** What reached the attribution server, one line each. */
    val sent: MutableList<String> = mutableListOf()

    private var config: AerialConfig? = null
    private var disabled = false
    private val pending = mutableListOf<Map<String, String>>()
    private val providerValues = LinkedHashMap<String, String>()
    private val whiteListValues = LinkedHashMap<String, String>()
    private var h5LogReporter: ((Map<String, String>) -> Unit)? = null
    private var tracker: ((String, Any?) -> Unit)? = null
    private var tracked = false

    @Synchronized
    fun init(config: AerialConfig) {
        this.config = config
        disabled = false
        if (config.sdkParam.appId.isEmpty()) {
            config.listener?.onError(-1, "app id is empty")
            return
        }
        send("init appId=${config.sdkParam.appId} area=${config.area} env=${config.env} launchTraceId=${config.launchTraceId}")
        h5LogReporter?.invoke(mapOf("module" to "aerial", "event" to "init_success"))
        config.listener?.onInitSuccess()
        pending.toList().also { pending.clear() }.forEach { report(it) }
        if (tracked) return
        tracked = true
        val installer = runCatching {
            config.context.packageManager.getInstallerPackageName(config.context.packageName)
        }.getOrNull()
        tracker?.invoke(if (installer.isNullOrEmpty()) "referrer_is_null" else "referrer_is_organic", installer)
    }

    @Synchronized
    fun reportAttribution(params: Map<String, String>) {
        when {
            disabled -> println("AERIAL x dropped while disabled: $params")
            config == null -> pending.add(params)
            else -> report(params)
        }
    }

    fun updateProviderValue(key: String, value: String) {
        providerValues[key] = value
    }

    fun updateProviderValueInWhiteList(key: String, value: String) {
        whiteListValues[key] = value
    }

    fun setH5LogReporter(reporter: (Map<String, String>) -> Unit) {
        h5LogReporter = reporter
    }

    fun trackAttribution(tracker: (String, Any?) -> Unit) {
        this.tracker = tracker
    }

    fun postFingerprintUpdate() {
        send("fingerprint update")
    }

    @Synchronized
    fun disable() {
        disabled = true
        config = null
        pending.clear()
        send("disable")
    }

    private fun report(params: Map<String, String>) {
        val extra = LinkedHashMap<String, String>()
        val providers: List<IExtraParamProvider> = config?.providers.orEmpty()
        for (key in listOf("cps", "register_cps", "launch_trace_id", "install_time")) {
            providers.map { it.getExtraParam(key, "") }.lastOrNull { it.isNotEmpty() }?.let { extra[key] = it }
        }
        send("report ${params + providerValues + whiteListValues + extra}")
    }

    private fun send(line: String) {
        sent.add(line)
        println("AERIAL <- $line")
    }

    companion object {
        private val instance = Aerial()

        @JvmStatic
        fun getInstance(): Aerial = instance
    }
}
