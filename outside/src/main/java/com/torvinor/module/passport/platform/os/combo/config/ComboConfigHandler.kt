/*
 * Loads a JSON config from an Android string resource and reads the product, webview theme and
 * Google client id from its root. It then picks the environments entry whose enable_envs equals
 * the current ConfigCenter env, and builds a ComboConfigEntity from that entry and its abtest
 * object. Any missing piece yields null, and so does any thrown exception, after it is logged and
 * reported under PATH_INIT. twitterClientId and discordClientId are written during the parse, so
 * callers read them after it runs.
 */
package com.torvinor.module.passport.platform.os.combo.config

import com.torvinor.module.passport.platform.os.constant.PassportOSLogConst
import com.torvinor.module.passport.platform.os.entities.ComboABTestConfigEntity
import com.torvinor.module.passport.platform.os.entities.ComboABTestSceneIds
import com.torvinor.module.passport.platform.os.entities.ComboConfigEntity
import com.torvinor.module.passport.platform.os.utils.PassportLogUtil
import com.torvinor.openapi.ComboApplication
import com.landaren.combo.config.ConfigCenter
import com.landaren.platform.account.oversea.sdk.LandaDorProducts
import com.landaren.platform.account.oversea.sdk.WebviewTheme

import org.json.JSONObject

/**
 * Parses the porteOS config stored in the string resource "combo_porte_os_config_json".
 */
object ComboConfigHandler {

    /**
     * Set only once an environment entry matches, and not cleared when a parse starts, so it keeps
     * the value from the last run that reached that point.
     */
    var twitterClientId: String? = null
    /**
     * Cleared at the start of each parse and set only after the abtest app id and key pass their
     * check.
     */
    var discordClientId: String? = null

    /**
     * Reads product, webview theme and google client id from the config, then picks the
     * environment entry matching the current env and builds the config entity from it.
     * Returns null when the config is missing, incomplete or cannot be parsed.
     **/
    fun analyzeComboPorteOSConfig(): ComboConfigEntity? {
        discordClientId = null
        try {
            val context = ComboApplication.getContext() ?: return null
            // getIdentifier yields 0 when the resource is absent, and getString(0) then throws,
            // which the catch below turns into null.
            val resId = context.resources.getIdentifier("combo_porte_os_config_json", "string", context.packageName)
            val config = context.resources.getString(resId)
            if (config.isEmpty()) return null
            // Malformed JSON throws here. Inside run, unqualified opt calls read the root object,
            // and each return leaves the whole function, not just the lambda.
            JSONObject(config).run {
                val product: LandaDorProducts = LandaDorProducts.fromName(optString("product"))
                val webviewTheme: WebviewTheme = WebviewTheme.fromName(optString("webview_theme"))
                val googleClientId = optString("google_client_id")
                val oauthEnvJsonArray = optJSONArray("environments")
                oauthEnvJsonArray?.let { nonNullEnvs ->
                    if (nonNullEnvs.length() > 0) {
                        val currentEnv = ConfigCenter.currentConfig().env.toString()
                        // Takes the first entry whose enable_envs equals the env's text, and
                        // entries that are not objects become null and never match. With entries
                        // for "dev" and "prod" and the env reading "prod", the second is used. If
                        // nothing matches, the function returns null without logging.
                        val envItem = (0 until nonNullEnvs.length()).asSequence()
                            .map { nonNullEnvs.optJSONObject(it) }
                            .find { it?.optString("enable_envs") == currentEnv }
                            ?: return null
                        val twitterKey = envItem.optString("twitter_key")
                        val envTwitterClientId = envItem.optString("twitter_client_id")
                        twitterClientId = envTwitterClientId
                        val hoyolabAuthorizeKey = envItem.optString("hoyolab_authorize_key")

                        val abTest = envItem.optJSONObject("abtest")
                        // ABTest
                        abTest?.let { nonNullAbTest ->
                            if (nonNullAbTest.length() > 0) {
                                val appId = nonNullAbTest.optString("app_id")
                                val appKey = nonNullAbTest.optString("app_key")
                                // Blank scene ids become null here and turn back into "" when the
                                // scene ids object is built.
                                val japanKoeraVerifySceneId =
                                    nonNullAbTest.optString("japan_koera_verify_scene_id")
                                        .ifEmpty { null }
                                val googleCredentialSceneId =
                                    nonNullAbTest.optString("google_credential_scene_id")
                                        .ifEmpty { null }
                                val experimentId = nonNullAbTest.optString("experiment_id")
                                // Read from the root config, not from abtest, because the
                                // unqualified call resolves to the run receiver; a missing key
                                // gives false.
                                val enableGeeTest4 = optBoolean("enable_geetest4", false)
                                // Both ids are required, and if either is empty the function
                                // returns null with no log.
                                if (appId.isEmpty() or appKey.isEmpty()) return null
                                PassportLogUtil.d("analyzeComboPorteOSConfig success")
                                // Discord ClientId
                                discordClientId = envItem.optString("discord_client_id").trim()

                                val abTestConfig = ComboABTestConfigEntity(
                                    appId, appKey, ComboABTestSceneIds(
                                        googleCredentialSceneId ?: "",
                                        japanKoeraVerifySceneId ?: ""
                                    )
                                )
                                return ComboConfigEntity(
                                    product,
                                    twitterKey,
                                    envTwitterClientId,
                                    discordClientId ?: "",
                                    googleClientId,
                                    webviewTheme,
                                    hoyolabAuthorizeKey,
                                    enableGeeTest4,
                                    abTestConfig
                                )
                            }
                        }

                        // Reached when abtest is missing or has no keys.
                        PassportLogUtil.d("analyzeComboPorteOSConfig. abtest is empty or null. please check the combo config")
                        return null
                    }
                }
                // Reached when environments is missing, is not an array, or has no elements.
                PassportLogUtil.d("analyzeComboPorteOSConfig. envs is empty or null. please check the combo config")
                return null
            }
        } catch (e: Exception) {
            PassportLogUtil.d("analyzeComboPorteOSConfig error exception: $e")
            // Reported under PATH_INIT, which tkCodeMap pairs with -10000.
            PassportLogUtil.h5LogErrorReport("analyzeComboPorteOSConfig error exception: $e", PassportOSLogConst.PATH_INIT)
            return null
        }
    }
}
