/*
 * Stand-in for Google Play Billing (com.android.billingclient:billing, served on Google's Maven
 * only; a billing service is not rebuilt): the members the SDK calls. It connects at once, answers
 * product details for the product ids it is given (system property "combo.billing.products",
 * entries "id:priceMicros:currency:title" separated by ","), and answers every purchase unpaid,
 * as a user who cancelled. Only test code may set it to paid (StandInStore.purchaseAnswer).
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

    // Alternative billing programs: this stand-in store offers none.
    open fun isBillingProgramAvailableAsync(program: Int, listener: BillingProgramAvailabilityListener) {
        listener.onBillingProgramAvailabilityResponse(unavailable(program), BillingProgramAvailabilityDetails(program))
    }

    open fun createBillingProgramReportingDetailsAsync(
        params: BillingProgramReportingDetailsParams,
        listener: BillingProgramReportingDetailsListener
    ) {
        listener.onCreateBillingProgramReportingDetailsResponse(unavailable(params.billingProgram), null)
    }

    open fun launchExternalLink(activity: Activity, params: LaunchExternalLinkParams, listener: LaunchExternalLinkResponseListener) {
        listener.onLaunchExternalLinkResponse(unavailable(params.billingProgram))
    }

    private fun unavailable(program: Int) = BillingResult.newBuilder()
        .setResponseCode(BillingResponseCode.BILLING_UNAVAILABLE)
        .setDebugMessage("billing program $program is not offered").build()

    class Builder internal constructor(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun enablePendingPurchases(params: PendingPurchasesParams) = this
        fun enableAutoServiceReconnection() = this
        fun enableBillingProgram(program: Int) = this
        fun enableBillingProgram(params: EnableBillingProgramParams) = this
        fun enableUserChoiceBilling(listener: UserChoiceBillingListener) = this
        fun build(): BillingClient = StandInBillingClient(
            listener ?: throw IllegalArgumentException("Please provide a valid listener for purchases updates.")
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

internal class StandInBillingClient(private val purchasesListener: PurchasesUpdatedListener) : BillingClient() {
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
        main.post {
            if (purchase == null) {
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

    private fun result(code: Int, message: String) =
        BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build()
}
