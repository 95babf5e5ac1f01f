/*
 * Builds and holds one process-wide monitoring core that owns a set of plugins and a native layer,
 * and routes identity, area and config values to both. The companion's init stores a pre-init
 * switch and box config into SharedPreferences, builds the instance, runs utilsInit on the
 * caller's thread, then runs init on the main thread. Setters on the companion store a value, push
 * it to every plugin as key data and to native config, and before init reach only native code and
 * the field. The switch, the lrsag value and the area together decide whether ids and device info
 * are blanked. Box config JSON is stored in SharedPreferences and parsed lazily, with one cached
 * parse reused until the text changes.
 */
package com.landaren.astrolabe.core

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.landaren.astrolabe.core.common.Params
import com.landaren.astrolabe.core.event.ReportEventDispatch
import com.landaren.astrolabe.core.meta.CallerCustomData
import com.landaren.astrolabe.core.plugin.BasePlugin
import com.landaren.astrolabe.core.startup.StartUpTrace
import com.landaren.astrolabe.log.log
import com.landaren.astrolabe.monitor.APMRuntimeInfo
import com.landaren.astrolabe.monitor.monitor.Monitor
import com.landaren.astrolabe.utils.BaseUtils
import com.landaren.astrolabe.utils.Device
import com.landaren.astrolabe.utils.isMainThread
import com.landaren.astrolabe.utils.native_.AstrolabeConfig
import com.landaren.astrolabe.utils.native_.astrolabeNativeWrapper

/**
 * Only the nested Builder calls this constructor, so the plugin set and mode are fixed once built,
 * while mode stays writable afterwards.
 */
class Astrolabe private constructor(
    private val plugins: Set<BasePlugin<*>>,
    val params: ConfigParams,
    var mode: Mode
) {

    /**
     * Returns the first plugin in set order that is an instance of clz, so a subclass plugin also
     * matches a request for its parent type; null when none match.
     */
    fun <T : BasePlugin<*>> getPlugin(clz: Class<T>): T? {
        for (plugin in plugins) {
            if (clz.isInstance(plugin)) {
                return plugin as T
            }
        }
        return null
    }

    fun getAllPlugins(): List<BasePlugin<*>> = plugins.toList()

    /**
     * Runs on the caller's thread before init. Params must be set up before internalArea is
     * assigned, because the later refresh reads Params for native config. Device info is banned
     * only for BAN_ID_AND_DEVICE with U13 outside CN, the same test as needBanDevice but using
     * params.area directly.
     */
    private fun utilsInit(app: Application) {
        Device.init(app)
        BaseUtils.init(app)
        Params.init(app, params)
        // Since instance is already set here, a params.area other than the current value (OS by
        // default) makes the setter also recompute the device ban and push all key data and native
        // config again.
        internalArea = params.area
        Device.setBanDeviceInfo(getFtcSwitch() == FTC_SWITCH.BAN_ID_AND_DEVICE && lrsag == FTC_LRSAG.U13 && params.area != AREA.CN)

        log.setEnable(APMRuntimeInfo.isLogcatOpen())
        if (!TextUtils.isEmpty(internalArea.value)) {
            Monitor.getInstance().init(app, internalArea.value, params.areaSensitive)
        }
    }

    /**
     * Native init comes before the plugins, and startPlugin only runs after every plugin has
     * started. Each plugin goes through setUp, parseInitACCConfigData, init and start in that
     * order before the next plugin begins.
     */
    private fun init(app: Application) {
        astrolabeNativeWrapper.init(app, Params.getAstrolabeConfig())
        val eventDispatch = ReportEventDispatch(app)
        for (plugin in plugins) {
            plugin.setUp(app, eventDispatch)
            plugin.parseInitACCConfigData(Any())
            plugin.init()
            plugin.start()
        }
        astrolabeNativeWrapper.startPlugin()
        // Failures in the key-data refresh or the startup trace are swallowed, so init still
        // completes; the refresh here delivers identity values set before init, which setKeyData
        // could not reach earlier because no instance existed.
        runCatching {
            refreshKeyData()
            if (BaseUtils.isMainProcess()) {
                StartUpTrace.traceStartUpAPM()
            }
        }
    }

    /**
     * Plugins go into a set, so adding the same plugin twice keeps one entry; mode defaults to
     * RELEASE when mode() is never called.
     */
    class Builder(val params: ConfigParams) {
        private val plugins = mutableSetOf<BasePlugin<*>>()
        private var mode: Mode = Mode.RELEASE

        fun mode(mode: Mode) {
            this.mode = mode
        }

        fun addPlugin(plugin: BasePlugin<*>) {
            plugins.add(plugin)
        }

        fun build(): Astrolabe {
            return Astrolabe(plugins, params, mode)
        }
    }

    class ConfigParams(
        val appId: String,
        val appSecret: String,
        val appVersion: String = "",
        val compileType: CompileType,
        val area: AREA,
        val symbolId: String = "",
        val accEnabled: Boolean = false,
        val useDeviceName: Boolean = false,
        val areaSensitive: Boolean = false,
        val isShenheReportSizeLimit: Boolean = false
    )

    enum class CompileType(val value: String) {
        DEBUG("debug"), RELEASE("release")
    }

    enum class AREA(val value: String) {
        CN("cn"), OS("os")
    }

    enum class FTC_SWITCH(val value: Int) {
        CLOSE(0), BAN_ID(1), BAN_ID_AND_DEVICE(2);

        companion object {
            /**
             * Any unknown number maps to CLOSE, so for example fromValue(5) turns the feature off.
             */
            fun fromValue(value: Int): FTC_SWITCH = values().find { it.value == value } ?: CLOSE
        }
    }

    enum class FTC_LRSAG(val value: Int) {
        OTHER(0), U13(1);

        companion object {
            /**
             * Unlike FTC_SWITCH, an unknown number falls back to U13, the value that allows
             * banning.
             */
            fun fromValue(value: Int): FTC_LRSAG = values().find { it.value == value } ?: U13
        }
    }

    companion object {
        @Volatile
        private var instance: Astrolabe? = null
        private const val TAG = "Astrolabe"

        /**
         * The getter returns an empty string whenever needBanId() is true, while the stored field
         * keeps the real value so it comes back once the ban lifts.
         */
        var userId: String = ""
            get() = if (needBanId()) "" else field
            set(value) {
                field = value
                setKeyData("UserId", value)
                astrolabeNativeWrapper.setConfig(AstrolabeConfig().setUserId(value))
            }

        var userDeviceId: String = ""
            get() = if (needBanId()) "" else field
            set(value) {
                field = value
                setKeyData("UserDeviceId", value)
                astrolabeNativeWrapper.setConfig(AstrolabeConfig().setUserDeviceId(value))
            }

        var region: String = ""
            set(value) {
                field = value
                setKeyData("Region", value)
                astrolabeNativeWrapper.setConfig(AstrolabeConfig().setRegion(value))
            }

        var channel: String = ""
            set(value) {
                field = value
                setKeyData("Channel", value)
                astrolabeNativeWrapper.setConfig(AstrolabeConfig().setChannel(value))
            }

        var accountId: String = ""
            get() = if (needBanId()) "" else field
            set(value) {
                field = value
                setKeyData("Aid", value)
                astrolabeNativeWrapper.setConfig(AstrolabeConfig().setAId(value))
            }

        /**
         * The setter is private, so only utilsInit, setArea and resetForTesting change the area. A
         * real change after init recomputes the device ban and refreshes all data; setting the
         * same value still re-sends it to plugins, Monitor and native code.
         */
        var internalArea = AREA.OS
            private set(value) {
                val old = field
                field = value
                setKeyData("Area", value.value)
                Monitor.getInstance().setArea(value.value)
                astrolabeNativeWrapper.setConfig(AstrolabeConfig().setArea(value.value))
                if (old != value && isInit()) {
                    Device.setBanDeviceInfo(needBanDevice())
                    refreshAllData()
                }
            }

        private var callerCustomData: CallerCustomData? = null

        @Volatile
        private var boxConfigJson: String? = null
        @Volatile
        private var cachedBoxConfigJson: String? = null
        @Volatile
        private var parsedBoxConfig: JsonObject? = null

        val sdkVersion: String by lazy {
            try {
                "2.53.4"
            } catch (t: Throwable) {
                Log.e("BaseUtils", "Throwable:$t")
                "UnKnow"
            }
        }

        /**
         * Starts as U13, and ftcSwitch starts at -1, meaning no switch has been set in this
         * process.
         */
        private var lrsag: FTC_LRSAG = FTC_LRSAG.U13
        private var ftcSwitch: Int = -1

        /**
         * Does nothing before init because instance is null, so values set early reach plugins
         * only through the refresh in init.
         */
        private fun setKeyData(key: String, value: String) {
            instance?.getAllPlugins()?.forEach { plugin ->
                plugin.setKeyData(key, value)
            }
        }

        /**
         * A second call returns at once and ignores the new builder. The pre-init switch and box
         * config are written to SharedPreferences first so that reads after init, which go to
         * SharedPreferences, see them.
         */
        fun init(app: Application, builder: Builder) {
            if (instance != null) return
            initFtcSwitchIfNeed(app)
            initBoxConfigIfNeed(app)
            instance = builder.build()
            val astrolabe = instance!!
            astrolabe.utilsInit(app)
            // Off the main thread, plugin init is posted, so isInit() is already true and
            // getPlugin works before the plugins are actually set up.
            if (isMainThread()) {
                astrolabe.init(app)
            } else {
                // Astrolabe.init must run on main thread
                Handler(Looper.getMainLooper()).post {
                    astrolabe.init(app)
                }
            }
        }

        fun getAPM(): Astrolabe? = instance

        fun isInit(): Boolean = instance != null

        /**
         * Ignored unless the app was configured as area sensitive.
         */
        fun setArea(area: AREA) {
            if (Params.App.isAreaSensitive()) {
                internalArea = area
            }
        }

        /**
         * Parses a JSON object into a map; Gson turns JSON numbers into Double, so {"n":1} stores
         * "1.0". Only keys that CallerCustomData accepts are forwarded to plugins, but native code
         * receives the whole raw string. Malformed JSON is swallowed, and then native code is not
         * called either.
         */
        @Synchronized
        fun setCustomData(value: String?) {
            if (value == null) return
            runCatching {
                val map = Gson().fromJson<Map<String, Any>>(value, object : TypeToken<Map<String, Any>>() {}.type)
                if (callerCustomData == null) {
                    callerCustomData = CallerCustomData()
                }
                map.forEach {
                    val result = callerCustomData?.setCustomKey(it.key, it.value.toString()) == true
                    if (result) {
                        instance?.getAllPlugins()?.forEach { plugin ->
                            plugin.setCustomDataFromCore(it.key, it.value.toString())
                        }
                    }
                }
                astrolabeNativeWrapper.setCustomData(value)
            }
        }

        @Synchronized
        fun getCustomData(): Map<String, String>? {
            return callerCustomData?.getCustomKeys()
        }

        /**
         * Only a switch set before init (value 0 or above) is persisted; otherwise the stored
         * value from an earlier run stays in place.
         */
        private fun initFtcSwitchIfNeed(app: Application) {
            val switchValue = ftcSwitch
            if (switchValue >= 0) {
                BaseUtils.getSPImpl(app).edit().putInt("apm_ftc_switch", switchValue).apply()
            }
        }

        private fun initBoxConfigIfNeed(app: Application) {
            synchronized(this) {
                val json = boxConfigJson
                if (json != null) {
                    BaseUtils.getSPImpl(app).edit().putString("apm_box_config", json).apply()
                }
            }
        }

        /**
         * Always updates the in-memory text, but writes SharedPreferences only after init; before
         * init the text waits for initBoxConfigIfNeed. Dropping the cached parse on change forces
         * getBoxConfigByKey to parse again.
         */
        fun setBoxConfig(json: String) {
            synchronized(this) {
                boxConfigJson = json
                // Invalidate cache when data changes
                if (json != cachedBoxConfigJson) {
                    cachedBoxConfigJson = null
                    parsedBoxConfig = null
                }
                if (isInit()) {
                    val sp = BaseUtils.getSPImpl()
                    if (sp != null) {
                        sp.edit().putString("apm_box_config", json).apply()
                    } else {
                        Log.w(TAG, "BoxConfig not saved: SharedPreferences is null")
                    }
                }
            }
        }

        /**
         * A NoSuchMethodError from the static parser selects the older instance parser. Any other
         * failure, including valid JSON that is not an object, logs and returns null.
         */
        private fun parseBoxConfigJson(json: String): JsonObject? {
            return try {
                // JsonParser.parseString() is missing in older Gson versions; fall back to the deprecated parser
                JsonParser.parseString(json).asJsonObject
            } catch (noSuchMethod: NoSuchMethodError) {
                try {
                    @Suppress("DEPRECATION")
                    JsonParser().parse(json).asJsonObject
                } catch (t: Throwable) {
                    Log.w(TAG, "Fallback JSON parsing failed for box config", t)
                    null
                }
            } catch (t: Throwable) {
                Log.w(TAG, "JSON parsing failed for box config", t)
                null
            }
        }

        /**
         * Returns a primitive as its string, an array or object as JSON text, and null for a
         * missing key, JSON null, no config or unparsable config. For example, with
         * {"a":1,"b":[2]} key "a" gives "1" and "b" gives "[2]".
         */
        fun getBoxConfigByKey(key: String): String? {
            // Lazy load: check in-memory cache first, then SharedPreferences
            var json = boxConfigJson
            // Before init no SharedPreferences read is tried, so an unset config returns null
            // without caching anything.
            if (json == null && isInit()) {
                synchronized(this) {
                    json = boxConfigJson  // Double-check after acquiring lock
                    if (json == null) {
                        val sp = BaseUtils.getSPImpl()
                        if (sp == null) {
                            json = ""
                        } else {
                            json = sp.getString("apm_box_config", null)
                            // An empty string marks the config as already looked up, so later
                            // calls skip the SharedPreferences read until setBoxConfig stores real
                            // text.
                            boxConfigJson = json ?: ""  // Cache empty string to mark "checked, no data"
                        }
                    }
                }
            }
            if (json.isNullOrEmpty()) {
                // Clear cache if data was removed to release memory
                if (cachedBoxConfigJson != null || parsedBoxConfig != null) {
                    synchronized(this) {
                        if (boxConfigJson.isNullOrEmpty()) {
                            cachedBoxConfigJson = null
                            parsedBoxConfig = null
                        }
                    }
                }
                return null
            }

            // Use cached parsed project if boxConfigJson unchanged
            if (cachedBoxConfigJson != json) {
                synchronized(this) {
                    if (cachedBoxConfigJson != json) {
                        parsedBoxConfig = parseBoxConfigJson(json!!)
                        cachedBoxConfigJson = json
                    }
                }
            }

            val project = parsedBoxConfig ?: return null
            return try {
                val element = project.get(key) ?: return null
                if (element.isJsonNull) null
                else if (element.isJsonPrimitive) element.asString
                else element.toString()
            } catch (t: Throwable) {
                null
            }
        }

        /**
         * Because ftcSwitch starts at -1, the first call always counts as a change. After init the
         * new value is saved to SharedPreferences, since getFtcSwitch then reads from there.
         */
        fun setFtcSwitch(newSwitch: FTC_SWITCH) {
            // Native code is told the switch even when it is unchanged.
            val changed = ftcSwitch != newSwitch.value
            astrolabeNativeWrapper.setFtcSwitch(newSwitch.value)
            if (changed) {
                ftcSwitch = newSwitch.value
                if (isInit() && ftcSwitch >= 0) {
                    val sp = BaseUtils.getSPImpl()
                    if (sp != null) {
                        sp.edit()?.putInt("apm_ftc_switch", ftcSwitch)?.apply()
                    } else {
                        Log.v(TAG, "ftcSwitch not save:" + ftcSwitch)
                    }
                }
                if (isInit()) {
                    Device.setBanDeviceInfo(needBanDevice())
                    refreshAllData()
                }
            }
        }

        /**
         * Native code is told the value on every call, but the ban and data refresh run only when
         * the value changes and init is done.
         */
        fun setLrsag(ftcLrsag: FTC_LRSAG) {
            val changed = lrsag != ftcLrsag
            astrolabeNativeWrapper.setLrsag(ftcLrsag.value)
            if (changed) {
                lrsag = ftcLrsag
                if (isInit()) {
                    Device.setBanDeviceInfo(needBanDevice())
                    refreshAllData()
                }
            }
        }

        /**
         * After init the value comes from SharedPreferences, with a missing key read as 0 (CLOSE)
         * and missing preferences giving CLOSE. Before init the in-memory value is used, and -1
         * gives CLOSE.
         */
        fun getFtcSwitch(): FTC_SWITCH {
            return if (isInit()) {
                FTC_SWITCH.fromValue(BaseUtils.getSPImpl()?.getInt("apm_ftc_switch", 0)
                    ?: return FTC_SWITCH.CLOSE)
            } else {
                if (ftcSwitch >= 0) FTC_SWITCH.fromValue(ftcSwitch) else FTC_SWITCH.CLOSE
            }
        }

        private fun refreshAllData() {
            refreshKeyData()
            refreshNativeConfig()
        }

        /**
         * Channel and region are always sent; the three ids are sent as empty strings while
         * needBanId() holds.
         */
        private fun refreshKeyData() {
            Log.v(TAG, "refreshKeyData:$userDeviceId")
            runCatching {
                setKeyData("Channel", channel)
                setKeyData("Region", region)
                if (needBanId()) {
                    setKeyData("Aid", "")
                    setKeyData("UserDeviceId", "")
                    setKeyData("UserId", "")
                } else {
                    setKeyData("Aid", accountId)
                    setKeyData("UserDeviceId", userDeviceId)
                    setKeyData("UserId", userId)
                }
            }
        }

        private fun refreshNativeConfig() {
            runCatching {
                astrolabeNativeWrapper.setConfig(Params.getAstrolabeConfig())
            }
        }

        /**
         * True when any switch other than CLOSE is set, lrsag is U13 and the area is not CN. For
         * example, BAN_ID with U13 in OS gives true, while the same values in CN give false.
         */
        fun needBanId(): Boolean {
            return getFtcSwitch() != FTC_SWITCH.CLOSE && lrsag == FTC_LRSAG.U13 && internalArea != AREA.CN
        }

        /**
         * Narrower than needBanId: only BAN_ID_AND_DEVICE bans device info, so BAN_ID alone keeps
         * device data.
         */
        fun needBanDevice(): Boolean {
            return getFtcSwitch() == FTC_SWITCH.BAN_ID_AND_DEVICE && lrsag == FTC_LRSAG.U13 && internalArea != AREA.CN
        }

        /**
         * Reset all Companion state for testing isolation.
         * Clears singleton instance, user identity fields, and cached configs.
         * Test use only.
         */
        fun resetForTesting() {
            // Clearing instance first means the setters below reach no plugin. internalArea is
            // reset last, and with isInit() now false its setter skips the refresh, though the
            // setters still send the empty values to native config.
            instance = null
            userId = ""
            userDeviceId = ""
            accountId = ""
            region = ""
            channel = ""
            callerCustomData = null
            lrsag = FTC_LRSAG.U13
            ftcSwitch = -1
            boxConfigJson = null
            cachedBoxConfigJson = null
            parsedBoxConfig = null
            BaseUtils.getSPImpl()?.edit()?.remove("apm_box_config")?.apply()
            internalArea = AREA.OS
        }
    }
}
