package com.dalvivex.sdk.platform.module.pay.google.core.util

import com.landaRen.support.utils.LogUtils
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.utils.JSONHelper
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.dalvivex.sdk.platform.module.pay.google.core.ExternalPaymentsFlow
import com.torvinor.support.constants.ComboConfigKeys
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * Central gate for payment flow routing.
 *
 *  - `web_checkout`: enabled via the `enable_web_checkout` config key
 *
 * Other flows are matched per country via the `enable_billing_programs`
 * config key.
 */
object PaymentFlowConfig {
    @JvmField
    var m__m: RuntimeDirector? = null
    const val TAG = "PaymentFlowConfig"

    const val FLOW_GPB: String = "gpb"
    const val FLOW_EXTERNAL_OFFERS: String = "external_offers"
    const val FLOW_EXTERNAL_PAYMENTS: String = "external_payments"
    const val FLOW_USER_CHOICE_BILLING: String = "user_choice_billing"
    const val FLOW_WEB_CHECKOUT: String = "web_checkout"

    /** billing_program value used for User Choice Billing. */
    const val USER_CHOICE_BILLING_SENTINEL = -1

    /**
     * This is used when the enable_web_checkout config is missing, fails to parse, or lacks
     * timeout_seconds.
     */
    const val DEFAULT_TIMEOUT_SECONDS = 5

    /**
     * A resolved flow decision.
     *
     * @property flow one of the FLOW_* constants.
     * @property billingProgram billing program for the flow, or null if not
     *   applicable.
     */
    data class FlowRule(val flow: String, val billingProgram: Int?)

    /**
     * Resolve the flow rule for a given user region.
     *
     * @param countryCode 2-letter region, may be null.
     * @return a FlowRule. Never null; defaults to GPB.
     */
    fun resolve(countryCode: String?): FlowRule {
        if (m__m?.isRedirect(0) == true) {
            return m__m?.invocationDispatch(0, this, countryCode) as FlowRule
        }

        // First check billing program rules (external flows)
        val code = countryCode?.uppercase()
        var matchedFlow: String? = null
        var matchedBillingProgram: Int? = null

        if (code != null) {
            val programs = getBillingProgramsArray()
            if (programs != null) {
                // The first entry whose countries list contains the code wins. Entries that are
                // not objects or have no countries array are skipped.
                for (i in 0 until programs.length()) {
                    val entry = programs.optJSONObject(i) ?: continue
                    val countries = entry.optJSONArray("countries") ?: continue
                    if (containsCountry(countries, code)) {
                        // A matching entry without "flow" defaults to gpb. A flow name that
                        // toFlowRule does not list keeps its name but gets a null billing program.
                        // For example, "foo" becomes FlowRule("foo", null).
                        matchedFlow = entry.optString("flow", FLOW_GPB)
                        matchedBillingProgram = toFlowRule(matchedFlow).billingProgram
                        LogUtils.d("$TAG: $code matched billing program rule -> $matchedFlow")
                        break
                    }
                }
            }
        }

        // Web checkout: opt-in via enable_web_checkout config
        if (isWebCheckoutEnabled()) {
            LogUtils.d("$TAG: web_checkout enabled, billingProgram=$matchedBillingProgram")
            return FlowRule(FLOW_WEB_CHECKOUT, matchedBillingProgram)
        }

        // External flow from billing program rule
        if (matchedFlow != null) {
            return FlowRule(matchedFlow, matchedBillingProgram)
        }

        // No match → GPB
        LogUtils.d("$TAG: No match, GPB")
        return toFlowRule(FLOW_GPB)
    }

    /**
     * Read the enable_web_checkout config and return timeout_seconds, or
     * [DEFAULT_TIMEOUT_SECONDS] when not present.
     */
    fun getTimeoutSeconds(): Int {
        if (m__m?.isRedirect(1) == true) {
            return m__m?.invocationDispatch(1, this, *ArrayHelper.EMPTY) as Int
        }
        val json = getWebCheckoutJson() ?: return DEFAULT_TIMEOUT_SECONDS
        return json.optInt("timeout_seconds", DEFAULT_TIMEOUT_SECONDS)
    }

    /** Whether web_checkout is enabled via the enable_web_checkout config. */
    fun isWebCheckoutEnabled(): Boolean {
        if (m__m?.isRedirect(2) == true) {
            return m__m?.invocationDispatch(2, this, *ArrayHelper.EMPTY) as Boolean
        }
        // A missing or unparseable config means disabled. optBoolean also accepts the string
        // "true".
        val json = getWebCheckoutJson() ?: return false
        return json.optBoolean("enabled", false)
    }

    // ── Private helpers ──────────────────────────────────────────────────

    private fun toFlowRule(flow: String): FlowRule {
        if (m__m?.isRedirect(3) == true) {
            return m__m?.invocationDispatch(3, this, flow) as FlowRule
        }
        // This maps flow names to billing programs: external_offers gives 3, external_payments
        // gives 4, user_choice_billing gives -1, and the rest give null. Unknown names map to gpb.
        return when (flow) {
            FLOW_EXTERNAL_OFFERS -> FlowRule(
                FLOW_EXTERNAL_OFFERS,
                3,
            )
            FLOW_EXTERNAL_PAYMENTS -> FlowRule(
                FLOW_EXTERNAL_PAYMENTS,
                ExternalPaymentsFlow.PROGRAM,
            )
            FLOW_USER_CHOICE_BILLING -> FlowRule(
                FLOW_USER_CHOICE_BILLING,
                USER_CHOICE_BILLING_SENTINEL,
            )
            FLOW_WEB_CHECKOUT -> FlowRule(FLOW_WEB_CHECKOUT, null)
            FLOW_GPB -> FlowRule(FLOW_GPB, null)
            else -> FlowRule(FLOW_GPB, null)
        }
    }

    private fun containsCountry(array: JSONArray, code: String): Boolean {
        if (m__m?.isRedirect(4) == true) {
            return m__m?.invocationDispatch(4, this, array, code) as Boolean
        }
        for (i in 0 until array.length()) {
            // Config entries are uppercased with Locale.ROOT before comparison, so their case does
            // not matter. Non-string entries are compared by their string form.
            if (array.optString(i).uppercase(Locale.ROOT) == code) return true
        }
        return false
    }

    private fun getWebCheckoutJson(): JSONObject? {
        if (m__m?.isRedirect(5) == true) {
            return m__m?.invocationDispatch(5, this, *ArrayHelper.EMPTY) as JSONObject?
        }
        val raw = ConfigCenter.prodConfig().config[ComboConfigKeys.ENABLE_WEB_CHECKOUT] ?: return null
        return try {
            // The raw config value is serialized to JSON text and parsed again. Any value that is
            // not a JSON object gives null.
            JSONObject(JSONHelper.toJSONString(raw))
        } catch (ex: Exception) {
            LogUtils.e("$TAG: enable_web_checkout parse failed: ${ex.message}")
            null
        }
    }

    private fun getBillingProgramsArray(): JSONArray? {
        if (m__m?.isRedirect(6) == true) {
            return m__m?.invocationDispatch(6, this, *ArrayHelper.EMPTY) as JSONArray?
        }
        val raw = ConfigCenter.prodConfig().config[ComboConfigKeys.ENABLE_BILLING_PROGRAMS] ?: return null
        return try {
            // This works like getWebCheckoutJson: any value that is not a JSON array gives null,
            // and no rules match.
            JSONArray(JSONHelper.toJSONString(raw))
        } catch (ex: Exception) {
            LogUtils.e("$TAG: enable_billing_programs parse failed: ${ex.message}")
            null
        }
    }
}
