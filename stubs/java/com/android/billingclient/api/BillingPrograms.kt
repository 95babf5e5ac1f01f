/*
 * Stand-in for Google Play Billing's billing programs (com.android.billingclient:billing 8.x,
 * served on Google's Maven only; see BillingClient.kt): program availability, the external
 * transaction token of a program and the external link disclosure. A program is available on
 * a client built with it, unless the system property "combo.billing.programs.unavailable"
 * names it ("3,4" or "3:2" for program 3 answering code 2); a token is a fresh random string;
 * the player continues past the disclosure. Nothing here buys anything.
 */
package com.android.billingclient.api

import android.net.Uri

class BillingProgramAvailabilityDetails internal constructor(val billingProgram: Int, val isAvailable: Boolean)

fun interface BillingProgramAvailabilityListener {
    fun onBillingProgramAvailabilityResponse(billingResult: BillingResult, details: BillingProgramAvailabilityDetails)
}

class BillingProgramReportingDetailsParams private constructor(val billingProgram: Int) {
    class Builder {
        private var program = 0
        fun setBillingProgram(program: Int) = apply { this.program = program }
        fun build() = BillingProgramReportingDetailsParams(program)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingProgramReportingDetails internal constructor(val billingProgram: Int, val externalTransactionToken: String)

fun interface BillingProgramReportingDetailsListener {
    fun onCreateBillingProgramReportingDetailsResponse(
        billingResult: BillingResult,
        billingProgramReportingDetails: BillingProgramReportingDetails?
    )
}

class LaunchExternalLinkParams private constructor(
    val billingProgram: Int,
    val linkType: Int,
    val linkUri: Uri?,
    val launchMode: Int
) {
    class Builder {
        private var program = 0
        private var type = 0
        private var uri: Uri? = null
        private var mode = 0
        fun setBillingProgram(program: Int) = apply { this.program = program }
        fun setLinkType(type: Int) = apply { this.type = type }
        fun setLinkUri(uri: Uri) = apply { this.uri = uri }
        fun setLaunchMode(mode: Int) = apply { this.mode = mode }
        fun build() = LaunchExternalLinkParams(program, type, uri, mode)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

fun interface LaunchExternalLinkResponseListener {
    fun onLaunchExternalLinkResponse(billingResult: BillingResult)
}

class DeveloperBillingOptionParams private constructor(
    val billingProgram: Int,
    val linkUri: Uri?,
    val launchMode: Int
) {
    class Builder {
        private var program = 0
        private var uri: Uri? = null
        private var mode = 0
        fun setBillingProgram(program: Int) = apply { this.program = program }
        fun setLinkUri(uri: Uri) = apply { this.uri = uri }
        fun setLaunchMode(mode: Int) = apply { this.mode = mode }
        fun build() = DeveloperBillingOptionParams(program, uri, mode)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

/** What the stand-in answers for a program: OK, or the code that the property gives it. */
object StandInPrograms {
    const val UNAVAILABLE_PROPERTY = "combo.billing.programs.unavailable"

    internal fun answer(program: Int): Int {
        val entries = (System.getProperty(UNAVAILABLE_PROPERTY) ?: "").split(",").map { it.trim() }
        for (entry in entries) {
            val parts = entry.split(":")
            if (parts[0] == program.toString()) {
                return parts.getOrNull(1)?.toIntOrNull() ?: BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED
            }
        }
        return BillingClient.BillingResponseCode.OK
    }
}
