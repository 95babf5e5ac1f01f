package com.landaren.combo.config

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.landaren.combo.common.ComboNetClient
import com.landaren.combo.common.ComboResponseCallback
import com.landaren.combo.info.SDKInfo
import com.torvinor.framework.utils.ComboLog
import com.torvinor.openapi.ComboApplication
import org.json.JSONObject

/**
 * The SDK's configuration: the settings file shipped in the assets (per-environment ids and
 * flags, the URL table and the host the URLs are relative to; the system property
 * [HOST_PROPERTY] overrides the host), and the remote prod config fetched at start.
 */
object ConfigCenter {

    const val HOST_PROPERTY = "combo.host"
    private const val SETTINGS_FILE = "combo_settings.json"
    private const val PROD_CONFIG_URL_ID = "comboConfig"
    private const val PREFS = "combo_prod_config"
    private const val PREFS_KEY = "config"

    private val settings: JSONObject by lazy {
        JSONObject(ComboApplication.getContext().assets.open(SETTINGS_FILE).bufferedReader().use { it.readText() })
    }

    @Volatile
    private var current: ComboConfig? = null

    private val prodConfig = ComboProdConfig()

    private val gson = Gson()
    private val mapType = object : TypeToken<Map<String, Any?>>() {}.type

    /** The settings file, for the other readers of its values. */
    internal fun settings(): JSONObject = settings

    /** The host of the SDK's back ends: the system property [HOST_PROPERTY], else the settings' host. */
    internal fun host(): String = System.getProperty(HOST_PROPERTY)?.takeIf { it.isNotBlank() } ?: settings.getString("host")

    /** The environment set last, or the settings file's default environment. */
    @JvmStatic
    fun currentConfig(): ComboConfig =
        current ?: configFor(settings.getInt("default_env"), SDKInfo.gameBiz()).also { current = it }

    @JvmStatic
    fun prodConfig(): ComboProdConfig = prodConfig

    @JvmStatic
    fun setEnv(env: Int, gameBiz: String) {
        current = configFor(env, gameBiz)
    }

    /** The settings of [env] for the game [gameBiz]; an env the settings lack takes the default env. */
    @JvmStatic
    fun configFor(env: Int, gameBiz: String): ComboConfig {
        val environments = settings.getJSONObject("environments")
        val code = if (environments.has(env.toString())) env else settings.getInt("default_env").also {
            ComboLog.w("no environment $env in the settings, default env $it taken")
        }
        val environment = environments.getJSONObject(code.toString())
        val host = host()
        val table = settings.getJSONObject("urls")
        return ComboConfig(
            code,
            environment.getBoolean("oversea"),
            environment.getInt("app_id"),
            gameBiz,
            environment.getString("passport_app_id"),
            host.removeSuffix("/"),
            table.keys().asSequence().associateWith { table.getString(it) }
        )
    }

    /**
     * Fetches the prod config of the current environment and game from the config server; until
     * it ends, the config kept from the last good fetch stands.
     */
    @JvmStatic
    fun loadProdConfig() {
        val prefs = ComboApplication.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val kept: Map<String, Any?> = prefs.getString(PREFS_KEY, null)
            ?.let { runCatching { gson.fromJson<Map<String, Any?>>(it, mapType) }.getOrNull() }
            ?: emptyMap()
        val load = prodConfig.startLoading(kept)
        val config = currentConfig()
        try {
            ComboNetClient.default().requestWithUrlId(PROD_CONFIG_URL_ID)
                .withRequestConfig {
                    it.queries(
                        "app_id" to config.appId.toString(),
                        "game_biz" to config.gameBiz,
                        "client_type" to SDKInfo.getClientType().toString()
                    )
                    ComboNetClient.fullCommonHeader(it)
                }
                .enqueue(object : ComboResponseCallback<Map<String, Any?>>() {
                    override fun onSuccess(response: Map<String, Any?>?) {
                        val fresh = response.orEmpty()
                        prefs.edit().putString(PREFS_KEY, gson.toJson(fresh)).apply()
                        prodConfig.ready(load, fresh)
                    }

                    override fun onFailure(errCode: Int, t: Throwable) {
                        ComboLog.w("prod config load failed: $errCode", t)
                        prodConfig.fail(load)
                    }
                })
        } catch (e: Exception) {
            ComboLog.w("prod config load failed", e)
            prodConfig.fail(load)
        }
    }
}
