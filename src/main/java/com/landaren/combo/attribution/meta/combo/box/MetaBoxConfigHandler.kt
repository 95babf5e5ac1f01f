/*
 * Decides whether Meta app events are enabled by registering with the production config center and
 * turning the config map it delivers into an enabled, disabled or failed result. The ready and
 * fail callbacks both parse the map the same way, and each delivery calls exactly one of onEnabled
 * or onDisabled. A FAILED parse, such as a missing key or malformed JSON, falls back to the
 * build-time flag combined with the first-activation check. The device blacklist is checked before
 * the enabled flag, so a blacklisted device stays disabled even when enabled is true.
 */
package com.landaren.combo.attribution.meta.combo.box

import android.os.Build

import com.google.gson.annotations.SerializedName
import com.landaren.combo.attribution.meta.constant.MetaConstant
import com.landaren.combo.attribution.meta.utils.MetaLogUtil
import com.landaren.combo.config.ComboProdConfig
import com.landaren.combo.config.ConfigCenter
import com.landaren.platform.utilities.JsonHelper

import org.json.JSONObject

/**
 * 解析生产环境 ComboBox Config，根据配置判断是否 enableMeta
 */
internal object MetaBoxConfigHandler {

    /**
     * FAILED is kept apart from DISABLED so the caller falls back to build-time settings instead
     * of simply turning the feature off.
     */
    enum class ConfigResult {
        ENABLED,
        DISABLED,
        FAILED
    }

    fun analyzeComboMetaConfig(
        buildTimeEnable: Boolean,
        isFirstActive: () -> Boolean,
        onEnabled: () -> Unit,
        onDisabled: () -> Unit
    ) {
        ConfigCenter.prodConfig().registerConfigReadyCallback(
            object : ComboProdConfig.IConfigReadyCallback{
                override fun whenReady(config: Map<String, Any>) {
                    dispatch(handleConfig(config))
                }

                // The fail callback still carries a map, so a usable meta entry in it can still
                // give ENABLED or DISABLED.
                override fun whenFail(config: Map<String, Any>) {
                    dispatch(handleConfig(config))
                }

                private fun dispatch(result: ConfigResult) {
                    when (result) {
                        ConfigResult.ENABLED  -> onEnabled()
                        ConfigResult.DISABLED -> onDisabled()
                        ConfigResult.FAILED   -> fallbackToBuildTimeConfig(buildTimeEnable, isFirstActive, onEnabled, onDisabled)
                    }
                }
            }
        )
    }

    /**
     * isFirstActive is only evaluated here. For example, buildTimeEnable true with isFirstActive
     * false gives false, so onDisabled runs.
     */
    private fun fallbackToBuildTimeConfig(
        buildTimeEnable: Boolean,
        isFirstActive: () -> Boolean,
        onEnabled: () -> Unit,
        onDisabled: () -> Unit
    ) {
        val firstActive = isFirstActive()
        val shouldEnable = buildTimeEnable && firstActive
        MetaLogUtil.i("Meta box config is unavailable, fallback to " +
                "buildTimeEnable=$buildTimeEnable, isFirstActive=$firstActive => $shouldEnable",
            MetaConstant.STAGE_BOX_CONFIG_LOAD_FAILED)
        if (shouldEnable) {
            onEnabled()
        } else {
            onDisabled()
        }
    }

    internal fun handleConfig(config: Map<String, Any?>): ConfigResult {
        try {
            val metaConfig = config[MetaConstant.META_BOX_CONFIG] ?: run {
                MetaLogUtil.i("No metaConfig found", MetaConstant.STAGE_BOX_CONFIG_LOAD_FAILED)
                return ConfigResult.FAILED
            }
            MetaLogUtil.d("metaConfig: $metaConfig")
            // The entry is serialised to a JSON string and re-parsed so it can be read by key
            // whatever its runtime type. A parse error lands in the catch and returns FAILED.
            val jsonObject = JSONObject(JsonHelper.toJSONString(metaConfig))

            // A missing blacklist key gives an empty string, which counts as not blacklisted.
            // Blacklist parse errors thrown inside isInBlackList also end up as FAILED.
            return if (isInBlackList(jsonObject.optString(MetaConstant.KEY_DEVICE_BLACKLIST))) {
                MetaLogUtil.i("Meta app events is in the blacklist", MetaConstant.STAGE_BOX_CONFIG_LOAD_SUCCESS)
                ConfigResult.DISABLED
            } else if (!jsonObject.optBoolean(MetaConstant.KEY_ENABLED)) {
                MetaLogUtil.i("Meta app events is not enabled", MetaConstant.STAGE_BOX_CONFIG_LOAD_SUCCESS)
                ConfigResult.DISABLED
            } else {
                MetaLogUtil.i("Meta app events is enabled", MetaConstant.STAGE_BOX_CONFIG_LOAD_SUCCESS)
                ConfigResult.ENABLED
            }

        } catch (e: Exception) {
            MetaLogUtil.e("Error in analyzing ComboBox meta config: ${e.message}", MetaConstant.STAGE_BOX_CONFIG_LOAD_FAILED)
            return ConfigResult.FAILED
        }
    }

    internal fun isInBlackList(blackListString: String?): Boolean {
        return when {
            blackListString.isNullOrEmpty() -> false
            else -> {
                // The blacklist string is expected to be a JSON array of objects with os_version
                // and device_model fields.
                val blacklistItems: MutableList<BlackListItem> = JsonHelper.toList(blackListString, BlackListItem::class.java)
                val systemVersion = Build.VERSION.RELEASE
                val deviceModel = Build.MODEL
                // The comparisons are exact string matches. An item {"*", Build.MODEL} matches
                // every OS version. An item whose device and version are both "*" matches neither
                // wildcard rule unless the real model or release is literally "*".
                val result = blacklistItems.find {
                    // 机型和系统版本同时满足
                    (it.device == deviceModel && it.osVersion == systemVersion)
                    // 所有系统版本均命中
                        || (it.osVersion == "*" && it.device == deviceModel)
                    // 所有机型均命中
                        || (it.osVersion == systemVersion && it.device == "*")
                } != null
                if (result) {
                    MetaLogUtil.d("device is in meta blacklist")
                }
                result
            }
        }
    }

    data class BlackListItem(
        @SerializedName("os_version")
        val osVersion: String,
        @SerializedName("device_model")
        val device: String
    )
}
