/*
 * Lists the payment platforms, each overriding getDisplayName to return its own fixed lowercase
 * string. Because the method is abstract, any new constant needs a body that defines it.
 */
package com.dalvivex.sdk.platform.constants

enum class PayPlat {
    GooglePlay {
        override fun getDisplayName() = "googleplay"
    },
    GlobalPaymentPC {
        override fun getDisplayName() = "payment-global_pc"
    },

    GoogleExternalOffers {
        override fun getDisplayName() = "google_external_offers"
    },

    GoogleUserChoiceBilling {
        override fun getDisplayName() = "google_user_choice_billing"
    },

    GoogleExternalPayments {
        override fun getDisplayName() = "google_external_payments"
    }

    ;

    abstract fun getDisplayName(): String
}
