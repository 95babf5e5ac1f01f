package com.dalvivex.sdk.platform.module.pay.google.core.util

import android.net.Uri
import com.landaRen.support.utils.LogUtils
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.info.SDKInfo
import com.landaren.platform.utilities.LifecycleIdHelper
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.module.pay.webcheckout.WebCheckoutUrlBuilder
import org.json.JSONObject

/**
 * TOP-UP CENTER URL BUILDER
 *
 * PURPOSE:
 * Constructs the Top-Up Center URL with a JSON payload embedded
 * as a query parameter. The payload contains the external transaction token,
 * intention ID, product ID, region, currency, and other metadata needed
 * by the Top-Up Center web page.
 *
 * IMPLEMENTATION DETAILS:
 * - URL uses different domains: DOMAIN_PROD (prod),
 *   DOMAIN_TEST (env 3, 7)
 * - Payload is the JSON string attached (URL-encoded) as a query parameter.
 * - Game identifier is derived from SDKInfo.gameBiz() (e.g., "hk4e_global" → "genshin").
 * - Region is taken from GameConfig.region.
 *
 * URL FORMAT:
 * {domain}/payment/{gameSlug}/index.html?{queryParamKey}={JSON}
 * (sandbox: {domain}/sandbox/payment/{gameSlug}/index.html?...)
 *
 * JSON PAYLOAD FIELDS:
 * - google_external_token: external_transaction_token, token_created_at,
 *   billing_option, lifecycle_id
 * - uid, region, goods_id (only when non-empty), intention_id, source,
 *   store_currency, show_order_list, show_notice
 */
object TopUpCenterUrlBuilder {

    const val TAG = "TopUpCenterUrlBuilder"

    // ---- URL bases ----

    const val DOMAIN_PROD = "https://sdk.studio.example"
    const val DOMAIN_TEST = "https://sdk-test.studio.example"

    // ---- Environment constants ----

    const val ENV_SANDBOX_OVERSEA = 3
    const val ENV_TEST_OVERSEA = 7

    // ---- Game slug mapping ----

    @JvmField
    val GAME_SLUG_MAP: Map<String, String> = mapOf(
        "hk4e_global" to "genshin",
        "hkrpg_global" to "hsr",
        "nxx_global" to "tot",
        "nxx_tw" to "tot.tw",
        "nap_global" to "zenless",
        "bh3_os" to "hk3os",
        "bh3_asia" to "hk3asia",
        "bh3_kr" to "hk3kr",
        "bh3_usa" to "hk3global",
        "bh3_jp" to "hk3jp",
        "plat_os" to "genshin"
    )

    /**
     * Game slug overrides for non-PROD environments (sandbox/sdk-test).
     * When present, these take precedence over GAME_SLUG_MAP.
     */
    @JvmField
    val GAME_SLUG_NON_PROD_OVERRIDES: Map<String, String> = mapOf(
        "hkrpg_global" to "rpg",
        "nap_global" to "nap"
    )

    /**
     * Checks if the current environment is PROD based on SDKInfo.
     */
    private fun isProd(): Boolean {
        val env = SDKInfo.getEnvInfo().getEnv()
        // Only env 3 and env 7 count as non-PROD. Any other value, including unknown ones, is
        // treated as PROD.
        return env != ENV_SANDBOX_OVERSEA && env != ENV_TEST_OVERSEA
    }

    /**
     * Resolves the game URL slug based on the current game biz identifier.
     * Uses environment-specific overrides for non-PROD environments.
     * Falls back to the game biz prefix before "_" if not found in the map.
     */
    private fun getGameSlug(): String {
        val gameBiz = SDKInfo.gameBiz()
        // For non-PROD environments, use overrides first, then fall back to standard map
        val slug = if (!isProd()) {
            // Non-PROD checks the overrides first. For example, "hkrpg_global" gives "rpg" in
            // non-PROD but "hsr" in PROD, while "hk4e_global" gives "genshin" in both.
            GAME_SLUG_NON_PROD_OVERRIDES[gameBiz] ?: GAME_SLUG_MAP[gameBiz]
        } else {
            GAME_SLUG_MAP[gameBiz]
        }
        if (slug != null) return slug
        // Fallback: extract prefix before first underscore
        LogUtils.w("$TAG: No game slug mapping for gameBiz='$gameBiz', using prefix as fallback")
        // Unmapped ids use the text before the first "_". For example, "abc_os" gives "abc", and
        // an id without "_" is used whole. If the id starts with "_", the prefix is empty and the
        // whole id is used instead.
        return gameBiz.substringBefore("_").ifEmpty { gameBiz }
    }

    /**
     * Builds the base URL according to env:
     * - env 3 (SandboxOversea): DOMAIN_TEST/sandbox/payment/{gameSlug}/index.html
     * - env 7 (TestOversea):    DOMAIN_TEST/payment/{gameSlug}/index.html
     * - PROD and others:        DOMAIN_PROD/payment/{gameSlug}/index.html
     */
    private fun buildBaseUrl(): String {
        val env = SDKInfo.getEnvInfo().getEnv()
        val gameSlug = getGameSlug()
        val config = ConfigCenter.currentConfig()

        // The env is read again here rather than taken from isProd(). The domain and the slug
        // choice both depend on the same two env constants, so they should be changed together.
        return when (env) {
            ENV_SANDBOX_OVERSEA -> {
                "${config.optUrl(WebCheckoutUrlBuilder.URL_ID_DOMAIN_TEST) ?: DOMAIN_TEST}/sandbox/payment/$gameSlug/index.html"
            }
            ENV_TEST_OVERSEA -> {
                "${config.optUrl(WebCheckoutUrlBuilder.URL_ID_DOMAIN_TEST) ?: DOMAIN_TEST}/payment/$gameSlug/index.html"
            }
            else -> {
                // PROD and others
                "${config.optUrl(WebCheckoutUrlBuilder.URL_ID_DOMAIN) ?: DOMAIN_PROD}/payment/$gameSlug/index.html"
            }
        }
    }

    /**
     * Builds the base Top-Up Center URL (without any query parameters).
     *
     * @return The base URL for the current environment and game.
     */
    fun buildDisplayUrl(): String {
        // Returns the same URL as buildUrl but without the payload query parameter.
        return buildBaseUrl()
    }

    /**
     * Builds the full Top-Up Center URL with the payload as an encoded query parameter.
     *
     * @param externalTransactionToken The raw external transaction token string.
     * @param intentionId The intention ID from the submitToken API.
     * @param productId The product/goods ID, or null if unavailable.
     * @param storeCurrency The store currency code (e.g., "USD", "EUR").
     * @param billingOption The billing option ID (e.g. "plan1:month"). Mapped to field
     *   `billing_option` of `google_external_token` in the JSON payload.
     * @param showOrderList Mapped to field `show_order_list` in the JSON payload.
     * @param showNotice Mapped to field `show_notice` in the JSON payload.
     * @param queryParamKey The query parameter name carrying the JSON payload.
     * @return The full URL with encoded query parameter, or the base URL if building fails.
     */
    fun buildUrl(
        externalTransactionToken: String,
        intentionId: String,
        productId: String?,
        storeCurrency: String,
        billingOption: String = "",
        showOrderList: Boolean = false,
        showNotice: Boolean = false,
        queryParamKey: String = "google_external_offer"
    ): String {
        val baseUrl = buildBaseUrl()

        try {
            val payloadJson = buildPayloadJson(
                externalTransactionToken = externalTransactionToken,
                intentionId = intentionId,
                productId = productId,
                storeCurrency = storeCurrency,
                billingOption = billingOption,
                showOrderList = showOrderList,
                showNotice = showNotice
            )

            // appendQueryParameter percent-encodes the JSON string, so quotes, braces and colons
            // in the payload are carried safely in the query.
            val uri = Uri.parse(baseUrl).buildUpon()
                .appendQueryParameter(queryParamKey, payloadJson.toString())
                .build()

            return uri.toString()
        } catch (e: Exception) {
            LogUtils.e("$TAG: Error building Top-Up Center URL: ${e.message}", e)
            // On any failure the caller still gets a usable URL, but without the payload, so the
            // page receives no token or intention_id.
            return baseUrl
        }
    }

    /**
     * Builds the JSON payload object with all required fields.
     *
     * @param billingOption The billing option ID (e.g. "plan1:month").
     * @param showOrderList Written as `show_order_list` in the JSON.
     * @param showNotice Written as `show_notice` in the JSON.
     */
    private fun buildPayloadJson(
        externalTransactionToken: String,
        intentionId: String,
        productId: String?,
        storeCurrency: String,
        billingOption: String,
        showOrderList: Boolean,
        showNotice: Boolean
    ): JSONObject {
        val gameConfig = SdkConfig.getInstance().getGameConfig()

        // Build the google_external_token object
        val googleExternalToken = JSONObject().apply {
            put("external_transaction_token", externalTransactionToken)
            // This is the time the URL is built, in epoch milliseconds, not the time the token was
            // issued.
            put("token_created_at", System.currentTimeMillis())
            put("billing_option", billingOption)
            put("lifecycle_id", LifecycleIdHelper.getPaymentLifecycleId())
        }

        return JSONObject().apply {
            put("google_external_token", googleExternalToken)
            // With org.json, putting a null value removes the key, so uid or region is absent from
            // the payload when the config value is null.
            put("uid", gameConfig.getRoleId())
            put("region", gameConfig.getRegion())
            // goods_id is left out when null or empty, whereas submitToken sends it as "".
            if (!productId.isNullOrEmpty()) {
                put("goods_id", productId)
            }
            put("intention_id", intentionId)
            // Fixed value. The payload always declares its source as "google_play".
            put("source", "google_play")
            put("store_currency", storeCurrency)
            put("show_order_list", showOrderList)
            put("show_notice", showNotice)
        }
    }

}
