/*
 * Turns the remote box config entry into one of four outcomes: enabled, disabled, blacklisted or
 * missing. analyze registers a config-ready callback, and both its success and failure paths pass
 * the config map to handle. On the failure path, a MISSING result becomes ENABLED on first launch.
 * handle parses the entry, checks its enabled flag and then asks isInBlackList, which matches a
 * JSON list of BlackListItem against the running device model and OS release. Errors are logged,
 * and they resolve to MISSING or to not blacklisted.
 */
package com.landaren.combo.attribution.tiktok.combo.box

import android.os.Build
import com.torvinor.framework.utils.ComboLog
import com.google.gson.annotations.SerializedName
import com.landaren.combo.attribution.tiktok.constant.TikTokConstant
import com.landaren.combo.attribution.tiktok.utils.TikTokLogUtil
import com.landaren.combo.config.ComboProdConfig
import com.landaren.combo.config.ConfigCenter
import com.landaren.platform.utilities.JsonHelper
import org.json.JSONObject

object TikTokBoxConfigHandler {

    enum class Result {
        ENABLED,
        DISABLED,
        BLACKLISTED,
        MISSING,
    }

    /**
     * isFirst only matters when whenFail fires; whenReady reports handle's result unchanged.
     */
    fun analyze(isFirst: Boolean, result: (Result) -> Unit) {
        ConfigCenter.prodConfig().registerConfigReadyCallback(
            object : ComboProdConfig.IConfigReadyCallback {
                override fun whenReady(config: Map<String, Any>) {
                    result(handle(config))
                }

                override fun whenFail(config: Map<String, Any>) {
                    val configResult = handle(config)
                    // On first launch a missing remote config is treated as enabled
                    result(
                        if (configResult == Result.MISSING && isFirst) {
                            Result.ENABLED
                        } else {
                            configResult
                        }
                    )
                }
            }
        )
    }

    /**
     * Checks run in a fixed order: missing, then disabled, then blacklisted. An entry with enabled
     * false and a matching blacklist therefore yields DISABLED. Any exception thrown inside is
     * logged and yields MISSING.
     */
    internal fun handle(config: Map<String, Any?>): Result =
        runCatching {
            val rawConfig = config[TikTokConstant.BOX_CONFIG]
            ComboLog.i("TikTokBoxConfigHandler# handle raw:$rawConfig")

            // The raw value is serialized by JsonHelper and parsed back into a JSONObject; if that
            // parse throws, getOrElse turns it into MISSING.
            val tiktokConfig = rawConfig?.let { JSONObject(JsonHelper.toJSONString(rawConfig)) }

            when {
                tiktokConfig == null -> Result.MISSING

                // optBoolean yields false when the key is absent, so an entry without the flag
                // counts as DISABLED.
                !tiktokConfig.optBoolean(TikTokConstant.BOX_ENABLED) -> Result.DISABLED

                isInBlackList(
                    tiktokConfig.optString("device_blacklist")
                ) -> Result.BLACKLISTED

                else -> Result.ENABLED
            }
        }
            .getOrElse { e ->
                TikTokLogUtil.error(
                    "box_config_load_failed",
                    e.message
                )
                Result.MISSING
            }

    /**
     * Null or blank means no blacklist. An entry with device_model "*" and os_version "14" matches
     * any model on release 14. An entry with both fields "*" matches nothing, because no clause
     * accepts two wildcards. A parse failure returns false.
     */
    internal fun isInBlackList(value: String?): Boolean {
        if (value.isNullOrBlank()) return false

        return runCatching {
            // "*" matches any device model or any OS version
            JsonHelper.toList(
                value,
                BlackListItem::class.java
            )?.any { item ->
                (item.device == Build.MODEL && item.osVersion == Build.VERSION.RELEASE) ||
                        (item.device == Build.MODEL && item.osVersion == "*") ||
                        (item.device == "*" && item.osVersion == Build.VERSION.RELEASE)
            } == true
        }.getOrElse { e ->
            TikTokLogUtil.error(
                "box_blacklist_check_failed",
                e.message
            )
            false
        }
    }

    /**
     * One blacklist entry, read by Gson from the JSON keys os_version and device_model.
     */
    data class BlackListItem(
        @SerializedName("os_version")
        val osVersion: String,
        @SerializedName("device_model")
        val device: String
    )
}
