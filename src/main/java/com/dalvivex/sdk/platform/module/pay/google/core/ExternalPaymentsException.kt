package com.dalvivex.sdk.platform.module.pay.google.core

import com.android.billingclient.api.BillingClient.BillingResponseCode

/**
 * Thrown when External Payments operations fail.
 *
 * @see BillingProgramException
 */
class ExternalPaymentsException(
    message: String,
    responseCode: Int = BillingResponseCode.ERROR
) : BillingProgramException(message, responseCode)
