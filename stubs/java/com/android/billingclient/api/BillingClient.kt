/*
 * Stand-in for Google Play Billing (com.android.billingclient:billing, served on Google's Maven
 * only; a billing service is not rebuilt): the members the SDK calls. It connects at once, answers
 * product details for the product ids it is given (system property "combo.billing.products",
 * entries "id:priceMicros:currency:title" separated by ","), and answers every purchase unpaid,
 * as a user who cancelled, or, when the game's own billing is offered beside Google Play (user
 * choice billing, a developer billing option), as a user who takes the game's billing. Only test
 * code may set it to paid (StandInStore.purchaseAnswer). Billing programs: BillingPrograms.kt.
 */
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

abstract class BillingClient {

    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val FEATURE_NOT_SUPPORTED = -2
        const val OK = 0
        const val USER_CANCELED = 1
        const val SERVICE_UNAVAILABLE = 2
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_UNAVAILABLE = 4
        const val DEVELOPER_ERROR = 5
        const val ERROR = 6
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
        const val NETWORK_ERROR = 12
    }

    object ConnectionState {
        const val DISCONNECTED = 0
        const val CONNECTING = 1
        const val CONNECTED = 2
        const val CLOSED = 3
    }

    object ProductType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    abstract val isReady: Boolean
    abstract val connectionState: Int
    abstract fun startConnection(listener: BillingClientStateListener)
    abstract fun endConnection()
    abstract fun getBillingConfigAsync(params: GetBillingConfigParams, listener: BillingConfigResponseListener)
    abstract fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener)
    abstract fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener)
    abstract fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult
    abstract fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener)
    abstract fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener)
    abstract fun showInAppMessages(activity: Activity, params: InAppMessageParams, listener: InAppMessageResponseListener): BillingResult

    // The billing programs; a client that does not know them answers FEATURE_NOT_SUPPORTED.
    open fun isBillingProgramAvailableAsync(billingProgram: Int, listener: BillingProgramAvailabilityListener) =
        listener.onBillingProgramAvailabilityResponse(unsupported(), BillingProgramAvailabilityDetails(billingProgram, false))

    open fun createBillingProgramReportingDetailsAsync(params: BillingProgramReportingDetailsParams, listener: BillingProgramReportingDetailsListener) =
        listener.onCreateBillingProgramReportingDetailsResponse(unsupported(), null)

    open fun launchExternalLink(activity: Activity, params: LaunchExternalLinkParams, listener: LaunchExternalLinkResponseListener) =
        listener.onLaunchExternalLinkResponse(unsupported())

    private fun unsupported() =
        BillingResult.newBuilder().setResponseCode(BillingResponseCode.FEATURE_NOT_SUPPORTED).build()

    class Builder internal constructor(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null
        private val programs = mutableSetOf<Int>()
        private var developerListener: DeveloperProvidedBillingListener? = null
        private var userChoiceListener: UserChoiceBillingListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun enablePendingPurchases(params: PendingPurchasesParams) = this
        fun enableAutoServiceReconnection() = this
        fun enableBillingProgram(program: Int) = apply { programs.add(program) }
        fun enableBillingProgram(params: EnableBillingProgramParams) = apply {
            programs.add(params.billingProgram)
            developerListener = params.developerProvidedBillingListener
        }
        fun enableUserChoiceBilling(listener: UserChoiceBillingListener) = apply { userChoiceListener = listener }
        fun build(): BillingClient = StandInBillingClient(
            listener ?: throw IllegalArgumentException("Please provide a valid listener for purchases updates."),
            programs.toSet(), developerListener, userChoiceListener
        )
    }

    companion object {
        @JvmStatic
        fun newBuilder(context: Context): Builder = Builder(context)
    }
}

/** What the stand-in store does when a purchase is launched; the default answers unpaid. */
object StandInStore {
    const val PRODUCTS_PROPERTY = "combo.billing.products"

    /** Given the product id, a paid purchase, or null for a cancel. Only test code sets it. */
    @Volatile
    internal var purchaseAnswer: ((String) -> Purchase?)? = null

    /** Purchase tokens acknowledged and consumed, in order. */
    val acknowledged: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    val consumed: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    internal fun catalog(): Map<String, ProductDetails> =
        (System.getProperty(PRODUCTS_PROPERTY) ?: "").split(",").map { it.trim() }.filter { it.isNotEmpty() }
            .mapNotNull { entry ->
                val parts = entry.split(":")
                if (parts.size < 4) null else ProductDetails(
                    parts[0], BillingClient.ProductType.INAPP, parts[3], parts[3], parts[3],
                    ProductDetails.OneTimePurchaseOfferDetails(parts[1].toLong(), parts[2])
                )
            }.associateBy { it.productId }
}

internal class StandInBillingClient(
    private val purchasesListener: PurchasesUpdatedListener,
    private val programs: Set<Int> = emptySet(),
    private val developerListener: DeveloperProvidedBillingListener? = null,
    private val userChoiceListener: UserChoiceBillingListener? = null
) : BillingClient() {
    private val main = Handler(Looper.getMainLooper())
    @Volatile
    private var state = ConnectionState.DISCONNECTED

    override val isReady: Boolean get() = state == ConnectionState.CONNECTED
    override val connectionState: Int get() = state

    override fun startConnection(listener: BillingClientStateListener) {
        if (state == ConnectionState.CLOSED) {
            main.post { listener.onBillingSetupFinished(result(BillingResponseCode.DEVELOPER_ERROR, "Client was already closed")) }
            return
        }
        state = ConnectionState.CONNECTING
        main.post {
            if (state == ConnectionState.CONNECTING) {
                state = ConnectionState.CONNECTED
                listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""))
            }
        }
    }

    override fun endConnection() {
        state = ConnectionState.CLOSED
    }

    private fun notReady(): BillingResult? =
        if (isReady) null else result(BillingResponseCode.SERVICE_DISCONNECTED, "Service not connected")

    override fun getBillingConfigAsync(params: GetBillingConfigParams, listener: BillingConfigResponseListener) {
        val country = java.util.Locale.getDefault().country
        main.post { listener.onBillingConfigResponse(notReady() ?: result(BillingResponseCode.OK, ""), if (isReady) BillingConfig(country) else null) }
    }

    override fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        val catalog = StandInStore.catalog()
        val found = params.products.mapNotNull { catalog[it.productId]?.takeIf { d -> d.productType == it.productType } }
        val unfetched = params.products.filter { p -> found.none { it.productId == p.productId } }
        main.post {
            listener.onProductDetailsResponse(notReady() ?: result(BillingResponseCode.OK, ""), QueryProductDetailsResult(found, unfetched))
        }
    }

    override fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        main.post { listener.onQueryPurchasesResponse(notReady() ?: result(BillingResponseCode.OK, ""), emptyList()) }
    }

    override fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        notReady()?.let { return it }
        val product = params.productDetailsParamsList.firstOrNull()?.productDetails
            ?: return result(BillingResponseCode.DEVELOPER_ERROR, "no product in the billing flow params")
        val purchase = StandInStore.purchaseAnswer?.invoke(product.productId)
        val developerOption = params.developerBillingOption?.takeIf { developerListener != null && it.billingProgram in programs }
        main.post {
            // Offered the game's own billing beside Google Play, the player takes it, unless a
            // test has the purchase paid through Google Play.
            if (purchase == null && userChoiceListener != null) {
                userChoiceListener.userSelectedAlternativeBilling(UserChoiceDetails(newToken("ucb"), listOf(product.productId)))
            } else if (purchase == null && developerOption != null) {
                developerListener!!.onUserSelectedDeveloperBilling(
                    DeveloperProvidedBillingDetails(developerOption.linkUri?.toString() ?: "", listOf(product.productId))
                )
            } else if (purchase == null) {
                purchasesListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "User canceled"), null)
            } else {
                purchasesListener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), listOf(purchase))
            }
        }
        return result(BillingResponseCode.OK, "")
    }

    override fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        val r = notReady() ?: result(BillingResponseCode.OK, "").also { StandInStore.acknowledged.add(params.purchaseToken) }
        main.post { listener.onAcknowledgePurchaseResponse(r) }
    }

    override fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        val r = notReady() ?: result(BillingResponseCode.OK, "").also { StandInStore.consumed.add(params.purchaseToken) }
        main.post { listener.onConsumeResponse(r, params.purchaseToken) }
    }

    override fun showInAppMessages(activity: Activity, params: InAppMessageParams, listener: InAppMessageResponseListener): BillingResult {
        notReady()?.let { return it }
        main.post { listener.onInAppMessageResponse(InAppMessageResult(InAppMessageResult.InAppMessageResponseCode.NO_ACTION_NEEDED, null)) }
        return result(BillingResponseCode.OK, "")
    }

    override fun isBillingProgramAvailableAsync(billingProgram: Int, listener: BillingProgramAvailabilityListener) {
        val r = notReady() ?: programResult(billingProgram)
        main.post { listener.onBillingProgramAvailabilityResponse(r, BillingProgramAvailabilityDetails(billingProgram, r.responseCode == BillingResponseCode.OK)) }
    }

    override fun createBillingProgramReportingDetailsAsync(
        params: BillingProgramReportingDetailsParams,
        listener: BillingProgramReportingDetailsListener
    ) {
        val r = notReady() ?: programResult(params.billingProgram)
        val details = if (r.responseCode == BillingResponseCode.OK) {
            BillingProgramReportingDetails(params.billingProgram, newToken("program${params.billingProgram}"))
        } else {
            null
        }
        main.post { listener.onCreateBillingProgramReportingDetailsResponse(r, details) }
    }

    /** The disclosure before the external link: the player continues. */
    override fun launchExternalLink(activity: Activity, params: LaunchExternalLinkParams, listener: LaunchExternalLinkResponseListener) {
        val r = notReady() ?: programResult(params.billingProgram)
        main.post { listener.onLaunchExternalLinkResponse(r) }
    }

    private fun programResult(program: Int): BillingResult = when {
        program !in programs -> result(BillingResponseCode.DEVELOPER_ERROR, "billing program $program is not enabled on this client")
        else -> StandInPrograms.answer(program).let { result(it, if (it == BillingResponseCode.OK) "" else "billing program $program unavailable") }
    }

    private fun newToken(kind: String) = "$kind." + java.util.UUID.randomUUID().toString()

    private fun result(code: Int, message: String) =
        BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build()
}
