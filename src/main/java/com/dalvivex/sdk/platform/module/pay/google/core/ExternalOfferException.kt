package com.dalvivex.sdk.platform.module.pay.google.core

import com.android.billingclient.api.BillingClient.BillingResponseCode

/**
 * Thrown when External Offers operations fail.
 *
 * @see BillingProgramException
 */
class ExternalOfferException(
    message: String,
    responseCode: Int = BillingResponseCode.ERROR
) : BillingProgramException(message, responseCode)
