/*
 * Names the stages of a payment flow, from start through SKU query, order creation, billing
 * launch, verification and consumption to the end. It also names steps for billing config,
 * external offers, user choice billing, external payments, client rebuilds, fallback and errors.
 * The constants carry no fields or methods.
 */
package com.dalvivex.sdk.platform.constants

enum class PayScene {
    PayStart,
    PayQuerySkuDetails,
    CreateOrder,
    LaunchBilling,
    PayVerify,
    PayConsume,
    PayEnd,
    GetBillingConfig,
    ListAppPayPlat,
    ExternalPaymentDispatch,
    EnsureExternalOfferEnabled,
    ExternalOfferCheckAvailability,
    ExternalOfferGetToken,
    ExternalOfferSubmitToken,
    ExternalOfferLaunchDisclosure,
    ExternalOfferLaunchBrowser,
    UserChoiceBillingCreateOrder,
    UserChoiceBillingLaunchBrowser,
    EnsureExternalPaymentsEnabled,
    ExternalPaymentsCheckAvailability,
    ExternalPaymentsGetToken,
    ExternalPaymentsSubmitToken,
    ExternalPaymentsLaunchBrowser,
    BillingClientRebuild,
    ExternalPaymentFallbackGpb,
    ExternalPaymentError
}
