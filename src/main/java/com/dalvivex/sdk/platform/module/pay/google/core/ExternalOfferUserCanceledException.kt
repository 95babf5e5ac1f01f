package com.dalvivex.sdk.platform.module.pay.google.core

import com.android.billingclient.api.BillingClient.BillingResponseCode

/**
 * Thrown when the user cancels the External Offers dialog.
 */
class ExternalOfferUserCanceledException : BillingProgramException(
    message = "User canceled External Offers dialog",
    responseCode = BillingResponseCode.USER_CANCELED
)
