package com.dalvivex.sdk.platform.module.pay.google.core

import com.android.billingclient.api.BillingClient

/**
 * Base exception for Billing Program API failures.
 *
 * @property responseCode Google Billing API error code (e.g. `BillingClient.BillingResponseCode.*`).
 */
open class BillingProgramException(
    message: String,
    val responseCode: Int = BillingClient.BillingResponseCode.ERROR
) : RuntimeException(message)
