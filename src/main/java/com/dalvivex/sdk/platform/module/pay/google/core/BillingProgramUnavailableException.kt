package com.dalvivex.sdk.platform.module.pay.google.core

import com.android.billingclient.api.BillingClient.BillingResponseCode

/**
 * Thrown when a specific billing program is not available
 * for the current user/device combination.
 */
class BillingProgramUnavailableException(
    program: String,
    responseCode: Int = BillingResponseCode.ERROR
) : BillingProgramException(
    message = "$program not available for this user/device",
    responseCode = responseCode
)
