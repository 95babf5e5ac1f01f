/*
 * Assembles the web cashier URL for a payment: buildParams gathers game, device and price fields
 * into a goods map, signs that map, and bundles it with the order's jwt, order number, cluster and
 * the reply's platform names. buildUrl or buildExternalCashierUrl then picks a domain from the SDK
 * environment, joins it with the cluster and a fixed path, and encodes a payment_params JSON
 * object plus cluster, environment and platform list as query parameters. The object holds only
 * constants; everything else is read from SDK singletons at call time. The redirect URL that
 * brings the cashier back into the app is derived separately from the host package name.
 */
package com.dalvivex.sdk.platform.module.pay.webcheckout

import android.net.Uri
import com.torvinor.openapi.ComboApplication
import com.torvinor.support.base.utils.DeviceUtils
import com.landaRen.support.utils.LogUtils
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.devicefingerprint.DeviceFPProxy
import com.landaren.combo.info.SDKInfo
import com.landaren.platform.utilities.LifecycleIdHelper
import com.dalvivex.sdk.platform.common.utils.AccountUtils
import com.dalvivex.sdk.platform.common.utils.HttpCompleteUtils
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.entity.CreateOrderEntity
import com.dalvivex.sdk.platform.entity.ListAppPayPlatReply
import com.dalvivex.sdk.platform.entity.PayPlatInfo
import com.dalvivex.sdk.platform.entity.PriceTier
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * Builds the checkout page URL and its parameters for the web-based payment flow.
 *
 * It handles:
 * - sign / goods parameter construction
 * - payment_params JSON assembly
 * - URL parameter appending
 * - redirect URL (cashier → SDK callback)
 */
object WebCheckoutUrlBuilder {

    /**
     * Scheme prefix and host used only by the redirect URL; the package name is appended to the
     * prefix to form the full scheme.
     */
    const val CASHIER_SCHEME_PREFIX = "torvinor"
    const val CASHIER_HOST = "combocashier"
    const val CHECKOUT_PATH_PREFIX = "payment/global-platform"
    const val WEB_CHECKOUT_PAGE = "checkout/index.html"
    const val ANDROID_CHECKOUT_PAGE = "android-checkout/index.html"
    const val DOMAIN_PROD = "https://sdk.landador.com"
    const val DOMAIN_TEST = "https://sdk-test.landador.com"
    /** The settings' URL table entries of the two domains, which take the place of the above. */
    const val URL_ID_DOMAIN = "paySdkDomain"
    const val URL_ID_DOMAIN_TEST = "paySdkDomainTest"
    /** SdkEnv code for sandbox-oversea. */
    const val ENV_SANDBOX_OVERSEA = 3
    /** SdkEnv code for test-oversea. */
    const val ENV_TEST_OVERSEA = 7

    const val TAG = "WebCheckoutUrlBuilder"

    /**
     * Data needed to render a checkout page.
     */
    data class CheckoutPageContext(
        val storeCurrency: String,
        val reply: ListAppPayPlatReply,
        val chosenPlat: PayPlatInfo,
        val chosenPriceTier: PriceTier
    )

    /**
     * Fully-assembled checkout-page parameters, ready to pass into
     * [buildPaymentParamsJson] and [buildUrl].
     */
    data class CheckOutPageParams(
        val sign: String,
        val locale: String,
        val who: Map<String, String>,
        val goods: Map<String, Any?>,
        val jwt: String,
        val orderNo: String,
        val lifecycleId: String,
        val cluster: String,
        val payPlats: List<String>
    )

    // ---- Parameter builders --------------------------------------------------

    /** Assemble all checkout-page params from shared [ctx] + [createOrderEntity]. */
    fun buildParams(
        ctx: CheckoutPageContext,
        createOrderEntity: CreateOrderEntity,
        productId: String?,
        productName: String?,
        priceTier: String?
    ): CheckOutPageParams {
        /**
         * The goods map is built before the sign because the sign is computed over the goods
         * fields alone, not over who, jwt or order number.
         */
        val locale = SdkConfig.getInstance().lang
        val accountInfo = AccountUtils.getAccountInfo4Pay()
        val goodsParams = buildGoodsParams(ctx, productId, productName, priceTier)
        /**
         * generateSign receives a fresh mutable copy, so whatever it does to its argument does not
         * reach the goods map stored in the result.
         */
        val sign = HttpCompleteUtils.generateSign(goodsParams.toMutableMap())
        /**
         * Without account info the account is sent as an empty string rather than being dropped.
         */
        val whoParams = hashMapOf("account" to (accountInfo?.uid ?: ""))
        return CheckOutPageParams(
            sign = sign,
            locale = locale,
            who = whoParams,
            goods = goodsParams,
            jwt = createOrderEntity.jwt.orEmpty(),
            orderNo = createOrderEntity.orderNo ?: "",
            lifecycleId = LifecycleIdHelper.getPaymentLifecycleId(),
            cluster = createOrderEntity.cluster.orEmpty(),
            payPlats = ctx.reply.payPlats.map { it.name }
        )
    }

    /**
     * Build the goods/sign parameter map from a [CheckoutPageContext].
     */
    fun buildGoodsParams(
        ctx: CheckoutPageContext,
        productId: String?,
        productName: String?,
        priceTier: String?
    ): MutableMap<String, Any?> {
        // Falls back to an empty fingerprint when the proxy instance is null.
        val deviceFingerprint = DeviceFPProxy.getInstance()?.obtain() ?: ""
        val context = ComboApplication.getContext()
        // goods_num is always 1, and amount and currency come from the chosen price tier, not from
        // the priceTier string argument.
        return hashMapOf(
            "game" to SdkConfig.getInstance().gameConfig.gameKey,
            "region" to SdkConfig.getInstance().gameConfig.region,
            "uid" to SdkConfig.getInstance().gameConfig.roleId,
            "channel_id" to SDKInfo.getChannelId(),
            "goods_id" to productId,
            "goods_title" to stripTrailingParenthetical(productName),
            "goods_num" to 1,
            "price_tier" to priceTier,
            "amount" to ctx.chosenPriceTier.price,
            "currency" to ctx.chosenPriceTier.currency,
            "device_name" to DeviceUtils.getUserName(context),
            "device_model" to DeviceUtils.getDeviceModel(),
            "device_fp" to deviceFingerprint,
            "sys_version" to DeviceUtils.getDeviceVersion(),
            "device_id" to SDKInfo.deviceId(),
            "client_type" to SDKInfo.getClientType(),
            "mdk_version" to SDKInfo.getComboVersion(),
            "channel_version" to SDKInfo.getChannelVersion()
        )
    }

    /**
     * Build goods map with raw amount and currency.
     */
    fun buildGoodsParams(
        amount: String,
        currency: String,
        productId: String?,
        productName: String?,
        priceTier: String?
    ): MutableMap<String, Any?> {
        // Same field set as the context-based overload; only amount and currency are taken
        // verbatim from the caller.
        val deviceFingerprint = DeviceFPProxy.getInstance()?.obtain() ?: ""
        val context = ComboApplication.getContext()
        return hashMapOf(
            "game" to SdkConfig.getInstance().gameConfig.gameKey,
            "region" to SdkConfig.getInstance().gameConfig.region,
            "uid" to SdkConfig.getInstance().gameConfig.roleId,
            "channel_id" to SDKInfo.getChannelId(),
            "goods_id" to productId,
            "goods_title" to stripTrailingParenthetical(productName),
            "goods_num" to 1,
            "price_tier" to priceTier,
            "amount" to amount,
            "currency" to currency,
            "device_name" to DeviceUtils.getUserName(context),
            "device_model" to DeviceUtils.getDeviceModel(),
            "device_fp" to deviceFingerprint,
            "sys_version" to DeviceUtils.getDeviceVersion(),
            "device_id" to SDKInfo.deviceId(),
            "client_type" to SDKInfo.getClientType(),
            "mdk_version" to SDKInfo.getComboVersion(),
            "channel_version" to SDKInfo.getChannelVersion()
        )
    }

    // ---- URL builders --------------------------------------------------------

    /** Build the full checkout URL using the standard domain-based prefix. */
    fun buildUrl(params: CheckOutPageParams): String {
        val sdkEnv = SDKInfo.getEnvInfo().env
        val cluster = params.cluster
        val domain = resolveDomain(sdkEnv)
        var checkoutUrl = "$domain/$cluster/$CHECKOUT_PATH_PREFIX/$WEB_CHECKOUT_PAGE"
        try {
            // redirect and the show flags are not passed here, so this URL's payment_params never
            // carries those keys.
            val paymentParams = buildPaymentParamsJson(
                sign = params.sign,
                locale = params.locale,
                goods = params.goods,
                who = params.who,
                jwt = params.jwt,
                orderNo = params.orderNo,
                lifecycleId = params.lifecycleId
            )
            checkoutUrl = appendCheckoutQueryParams(
                checkoutUrl, paymentParams, cluster, sdkEnv, params.payPlats
            )
        } catch (e: Exception) {
            // The exception is swallowed, so on failure callers get the bare page URL with no
            // query parameters at all.
            LogUtils.e("$TAG: Error building checkout URL: ${e.message}", e)
        }
        return checkoutUrl
    }

    /**
     * Build the external Combo cashier URL.
     * Points to [ANDROID_CHECKOUT_PAGE].
     */
    fun buildExternalCashierUrl(
        paymentParamsJson: JSONObject,
        cluster: String,
        payPlats: List<String>
    ): String {
        val sdkEnv = SDKInfo.getEnvInfo().env
        val domain = resolveDomain(sdkEnv)
        val checkoutUrl = "$domain/$cluster/$CHECKOUT_PATH_PREFIX/$ANDROID_CHECKOUT_PAGE"
        try {
            return appendCheckoutQueryParams(
                checkoutUrl, paymentParamsJson, cluster, sdkEnv, payPlats
            )
        } catch (e: Exception) {
            LogUtils.e("$TAG: Error building external cashier URL: ${e.message}", e)
            // Unlike buildUrl, a failure here is logged and rethrown, so callers must handle it.
            throw e
        }
    }

    // ---- payment_params construction -----------------------------------------

    /**
     * Build the `payment_params` JSON object from the individual fields.
     */
    fun buildPaymentParamsJson(
        sign: String,
        locale: String,
        goods: Map<String, Any?>,
        who: Map<String, String>,
        jwt: String,
        orderNo: String,
        lifecycleId: String,
        redirect: String? = null,
        showOrderList: Boolean? = null,
        showNotice: Boolean? = null
    ): JSONObject {
        return JSONObject().apply {
            put("sign", sign)
            put("locale", locale)
            put("goods", JSONObject().apply {
                for ((key, value) in goods) {
                    // On Android, putting a null value removes the key, so a null goods_id,
                    // goods_title or price_tier is left out of the JSON instead of being written
                    // as null.
                    put(key, value)
                }
            })
            put("who", JSONObject().apply {
                for ((key, value) in who) {
                    put(key, value)
                }
            })
            put("jwt", jwt)
            put("order_no", orderNo)
            put("lifecycle_id", lifecycleId)
            // Each optional key is written only when the caller supplies it: redirect must be
            // non-null and non-empty, and the flags must be non-null, so false is still sent.
            if (!redirect.isNullOrEmpty()) {
                put("redirect", redirect)
            }
            if (showOrderList != null) {
                put("show_order_list", showOrderList)
            }
            if (showNotice != null) {
                put("show_notice", showNotice)
            }
        }
    }

    // ---- Redirect URL --------------------------------------------------------

    /**
     * The callback URL that the web cashier redirects back to after payment.
     * Returns null when the host package cannot be validated for a usable SDK scheme.
     */
    fun getRedirectUrl(): String? = sdkCashierRedirectUrl()

    private fun sdkCashierRedirectUrl(): String? {
        // Returns null when there is no application context.
        val packageName = ComboApplication.getContext()?.packageName ?: return null
        // Only ASCII letters and digits survive, so "com.my_game.app2" becomes "commygameapp2".
        val sanitized = packageName.replace(Regex("[^A-Za-z0-9]"), "")
        // A URI scheme must begin with a letter, so an empty result or one starting with a digit
        // gives null.
        if (sanitized.isEmpty() || !sanitized[0].isLetter()) return null
        return "${CASHIER_SCHEME_PREFIX}${sanitized.lowercase(Locale.ROOT)}://$CASHIER_HOST/back"
    }

    // ---- Private helpers -----------------------------------------------------

    /** Map [SDKInfo] env type code to the corresponding landador SDK domain. */
    private fun resolveDomain(envType: Int): String {
        return when (envType) {
            // Codes 3 and 7 select the test domain, and every other code selects production; in
            // both cases a URL from the config table wins and the constant is used only when
            // optUrl returns null.
            ENV_SANDBOX_OVERSEA, ENV_TEST_OVERSEA -> ConfigCenter.currentConfig().optUrl(URL_ID_DOMAIN_TEST) ?: DOMAIN_TEST
            else -> ConfigCenter.currentConfig().optUrl(URL_ID_DOMAIN) ?: DOMAIN_PROD
        }
    }

    /**
     * Append all query parameters required by the web cashier page:
     * `payment_params`, `cluster`, `sdkenv`, `pay_plats`, `is_android`.
     */
    private fun appendCheckoutQueryParams(
        baseUrl: String,
        paymentParamsJson: JSONObject,
        cluster: String,
        envType: Int,
        payPlats: List<String>
    ): String {
        // appendQueryParameter percent-encodes each value, so the raw JSON text can be passed in
        // directly.
        val uri = Uri.parse(baseUrl).buildUpon().apply {
            appendQueryParameter("payment_params", paymentParamsJson.toString())
            appendQueryParameter("cluster", cluster)
            appendQueryParameter("sdkenv", envType.toString())
            // Platform names are sent as a JSON array string, e.g. ["card","wallet"]; an empty
            // list gives [].
            appendQueryParameter("pay_plats", JSONArray(payPlats).toString())
            // Always 1, for both the web and the external cashier URLs.
            appendQueryParameter("is_android", "1")
        }.build()
        return uri.toString()
    }

    /**
     * Strip the trailing parenthetical suffix from a product name.
     *
     * Examples:
     * - "Genesis Crystal x60 (US$1.99)" → "Genesis Crystal x60"
     * - "ProductName" → "ProductName" (unchanged)
     */
    private fun stripTrailingParenthetical(name: String?): String? {
        if (name.isNullOrEmpty()) return name
        // Only the last parenthesized group, anchored at the end, is removed: "Pack (a) (b)"
        // becomes "Pack (a)", while "Pack (a) extra" is unchanged because text follows the group.
        return Regex("\\s*\\([^)]*\\)\\s*$").replace(name, "").trim()
    }
}
