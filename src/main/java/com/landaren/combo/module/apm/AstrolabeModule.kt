/*
 * init keeps the application, and start refuses to run before it. initConfig stores the game
 * version, symbol id and device-name flag, and start reads them only when it builds the Astrolabe
 * config, so initConfig must come first for them to count. start turns the plugin-switch JSON into
 * an APMPluginConfig, asks AstrolabePluginManager for each switched-on plugin, adds the non-null
 * ones to the builder, then inits Astrolabe and starts the plugins. Calls made after start pass
 * straight through to Astrolabe or AstrolabePluginManager. Answers to the game go through
 * DefaultInvokeCallback under the module name "apm".
 */
package com.landaren.combo.module.apm

import android.app.Application
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.landaren.astrolabe.core.Astrolabe
import com.landaren.astrolabe.crash_plugin.CrashPlugin
import com.landaren.combo.BuildConfig
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.extern.api.IComboExternContext
import com.landaren.combo.framework.DefaultInvokeCallback
import com.landaren.combo.module.apm.params.APMPluginConfig
import com.landaren.combo.module.apm.params.CrashConfig
import com.landaren.combo.module.apm.params.LogbackPluginConfig
import com.torvinor.framework.utils.ComboLog
import org.json.JSONObject

/**
 * The "apm" extern module: what ApmComboDispatcher forwards the game's calls to. "start" builds
 * the plugins whose listeners are registered and starts Astrolabe, once; the other calls reach
 * Astrolabe's ids, privacy switches and custom data, and the plugins.
 */
object AstrolabeModule : IAPMModule {
    private const val MODULE = "apm"
    /** How long make_anr holds the main thread: past the 5 s after which an ANR is seen. */
    private const val ANR_BLOCK_MS = 8_000L

    /**
     * Set by init; start logs and does nothing while it is still null.
     */
    @Volatile
    private var application: Application? = null
    /**
     * These three are copied into ConfigParams only in start, so changing them after start does
     * not reach Astrolabe.
     */
    private var appVersion = ""
    private var symbolId = ""
    private var useDeviceName = false

    override fun init(application: Application, context: IComboExternContext) {
        this.application = application
    }

    fun start(params: String) {
        // The log call's result is returned, so start ends here without building anything.
        val app = application ?: return ComboLog.w("apm start before init")
        // A second start only logs, so a changed plugin config cannot be applied after the first
        // one.
        if (Astrolabe.isInit()) return ComboLog.w("apm already started")
        // Malformed JSON logs and returns before any plugin is built.
        val json = try {
            JSONObject(params)
        } catch (e: Exception) {
            return ComboLog.w("apm start: bad plugin config $params", e)
        }
        // Missing switches read as false, except block_arm64_fp_enable, which defaults to true. An
        // empty monitor_type becomes null, and oom_loop_interval is null only when the key is
        // absent, so an explicit 0 is kept. Example: {"crash":true,"anr":true} gives crash and anr
        // true, every other switch false, and the arm64 flag true.
        val config = APMPluginConfig(
            crash = json.optBoolean("crash"),
            gamelog = json.optBoolean("gamelog"),
            anr = json.optBoolean("anr"),
            block = json.optBoolean("block"),
            block_arm64_fp_enable = json.optBoolean("block_arm64_fp_enable", true),
            monitor_type = json.optString("monitor_type").ifEmpty { null },
            oom = json.optBoolean("oom"),
            oom_loop_interval = if (json.has("oom_loop_interval")) json.optLong("oom_loop_interval") else null,
            logback = json.optBoolean("logback"),
            logback_config = json.optJSONObject("logback_config")?.let { Gson().fromJson(it.toString(), LogbackPluginConfig::class.java) },
            replay = json.optBoolean("replay"),
            crash_config = json.optJSONObject("crash_config")?.let { Gson().fromJson(it.toString(), CrashConfig::class.java) },
            memory = json.optBoolean("memory")
        )
        // The app id and area come from ConfigCenter's current config, and the compile type
        // follows BuildConfig.DEBUG.
        val builder = Astrolabe.Builder(Astrolabe.ConfigParams(
            appId = hostAppId(),
            appSecret = "",
            appVersion = appVersion,
            compileType = if (BuildConfig.DEBUG) Astrolabe.CompileType.DEBUG else Astrolabe.CompileType.RELEASE,
            area = hostArea(),
            symbolId = symbolId,
            useDeviceName = useDeviceName
        ))
        // The anr switch only reaches the crash plugin, so anr without crash adds nothing.
        // Whenever a build call returns null, no plugin is added for it.
        if (config.crash == true) {
            AstrolabePluginManager.buildCrashPlugin(config.anr, config.crash_config)?.let(builder::addPlugin)
        }
        if (config.gamelog == true) {
            AstrolabePluginManager.buildGameLogPlugin()?.let(builder::addPlugin)
        }
        if (config.block == true) {
            AstrolabePluginManager.buildBlockPlugin(config.block_arm64_fp_enable, config.monitor_type)?.let(builder::addPlugin)
        }
        if (config.oom == true) {
            AstrolabePluginManager.buildOOMPlugin(config.oom_loop_interval)?.let(builder::addPlugin)
        }
        if (config.logback == true) {
            // Logback needs both the switch and a logback_config object; the switch alone builds
            // nothing.
            config.logback_config?.let { AstrolabePluginManager.buildLogbackPlugin(it) }?.let(builder::addPlugin)
        }
        // Plugins are started only after Astrolabe.init has taken the builder.
        Astrolabe.init(app, builder)
        AstrolabePluginManager.start()
    }

    /**
     * Unlike the version fields, the three ids apply to Astrolabe at once, and an empty id leaves
     * the current value untouched.
     */
    fun initConfig(gameVersion: String, symbolId: String, aId: String, userId: String, userDeviceId: String, useDeviceName: Boolean) {
        this.appVersion = gameVersion
        this.symbolId = symbolId
        this.useDeviceName = useDeviceName
        if (aId.isNotEmpty()) Astrolabe.accountId = aId
        if (userId.isNotEmpty()) Astrolabe.userId = userId
        if (userDeviceId.isNotEmpty()) Astrolabe.userDeviceId = userDeviceId
    }

    fun setFtcSwitch(params: String) {
        // Params that are not an integer after trimming are ignored; " 1 " reaches fromValue as 1.
        params.trim().toIntOrNull()?.let { Astrolabe.setFtcSwitch(Astrolabe.FTC_SWITCH.fromValue(it)) }
    }

    fun setLrsag(params: String) {
        params.trim().toIntOrNull()?.let { Astrolabe.setLrsag(Astrolabe.FTC_LRSAG.fromValue(it)) }
    }

    fun setServerId(params: String) {
        // The server id is stored as Astrolabe's region.
        Astrolabe.region = params
    }

    fun setBoxConfig(params: String) = Astrolabe.setBoxConfig(params)

    fun setUid(params: String) {
        Astrolabe.userId = params
    }

    fun setAid(params: String) {
        Astrolabe.accountId = params
    }

    fun setUserDeviceId(params: String) {
        Astrolabe.userDeviceId = params
    }

    fun setCustomData(params: String) = Astrolabe.setCustomData(params)

    /**
     * The value is passed on through toString, and null stays null.
     */
    fun setCustomKey(key: String, value: Any?) = AstrolabePluginManager.setCustomData(key, value?.toString())

    /** Throws on a thread of its own, so the crash reaches the default uncaught handler. */
    fun crashInJava(params: String) {
        Thread({ throw RuntimeException("crash_in_java: $params") }, "apm-crash-in-java").start()
    }

    /** Holds the main thread long enough for an ANR. */
    fun makeANR(params: String) {
        // Posting makes the call return at once; the sleep runs later on the main thread.
        Handler(Looper.getMainLooper()).post { Thread.sleep(ANR_BLOCK_MS) }
    }

    fun blockReport(params: String) {
        // Params that cannot be parsed become an empty object, so the report gets 0, "", false and
        // null customData.
        val json = runCatching { JSONObject(params) }.getOrElse { JSONObject() }
        AstrolabePluginManager.blockReport(
            json.optInt("tid"), json.optInt("dumpThreadType"), json.optString("tag"),
            json.optString("duration"), json.optString("timestamp"), stringMap(json.optJSONObject("customData"))
        )
    }

    fun gamelogReport(params: String) {
        val json = runCatching { JSONObject(params) }.getOrElse { JSONObject() }
        AstrolabePluginManager.gamelogReport(
            json.optString("logType"), json.optString("stackTrace"), json.optString("title"),
            json.optBoolean("isHighPriority"), stringMap(json.optJSONObject("customData"))
        )
    }

    fun deleteUnsentReports() = AstrolabePluginManager.deleteUnsentReports()

    fun callbackMethod(callback: Int, msg: String) {
        // Answers with code 0 under the CALLBACK function name; a negative callback id sends
        // nothing.
        DefaultInvokeCallback(callback, IAPMModule.APMInvokeName.CALLBACK, MODULE).callbackSuccess(msg, null)
    }

    fun dealCallbackFunctionNotFound(callback: Int, functionName: String) {
        // Code -10 tells the game that the dispatcher has no function by that name.
        DefaultInvokeCallback(callback, functionName, MODULE)
            .callback(-10, "no such method: $functionName found in ${ApmComboDispatcher.javaClass.name}")
    }

    /**
     * This is false whenever getAPM or getPlugin gives null, for instance when no crash plugin was
     * added.
     */
    fun isLastLaunchCrashed(): Boolean =
        Astrolabe.getAPM()?.getPlugin(CrashPlugin::class.java)?.isLastLaunchCrashed() ?: false

    /**
     * Every value goes through toString, so {"a":1,"b":true} becomes {"a":"1","b":"true"} and a
     * nested object becomes its JSON text.
     */
    private fun stringMap(json: JSONObject?): Map<String, String>? =
        json?.let { j -> j.keys().asSequence().associateWith { j.opt(it).toString() } }

    /** The game's app id, from the SDK's configuration. */
    private fun hostAppId(): String = ConfigCenter.currentConfig().appId.toString()

    /** Oversea games report to the OS area, the others to CN. */
    private fun hostArea(): Astrolabe.AREA =
        if (ConfigCenter.currentConfig().isOversea) Astrolabe.AREA.OS else Astrolabe.AREA.CN
}
