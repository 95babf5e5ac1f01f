/*
 * Stand-in for Google Play Billing's value and listener types (see BillingClient.kt): only the
 * members the SDK calls.
 */
package com.android.billingclient.api

import org.json.JSONArray
import org.json.JSONObject

class BillingResult private constructor(
    val responseCode: Int,
    val debugMessage: String,
    val onPurchasesUpdatedSubResponseCode: Int
) {
    class Builder {
        private var code = 0
        private var message = ""
        private var subCode = 0
        fun setResponseCode(code: Int) = apply { this.code = code }
        fun setDebugMessage(message: String) = apply { this.message = message }
        fun setOnPurchasesUpdatedSubResponseCode(subCode: Int) = apply { this.subCode = subCode }
        fun build() = BillingResult(code, message, subCode)
    }

    override fun toString() = "Response Code: $responseCode, Debug Message: $debugMessage"

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

/** A purchase as the store hands it over: its fields are read from its JSON. */
class Purchase(val originalJson: String, val signature: String) {
    private val json = JSONObject(originalJson)

    object PurchaseState {
        const val UNSPECIFIED_STATE = 0
        const val PURCHASED = 1
        const val PENDING = 2
    }

    val orderId: String? get() = json.optString("orderId").ifEmpty { null }
    val packageName: String get() = json.optString("packageName")
    val products: List<String>
        get() = json.optJSONArray("productIds")?.let { a -> (0 until a.length()).map { a.getString(it) } }
            ?: listOfNotNull(json.optString("productId").ifEmpty { null })
    val purchaseTime: Long get() = json.optLong("purchaseTime")
    val purchaseToken: String get() = json.optString("purchaseToken", json.optString("token"))
    val purchaseState: Int get() = if (json.optInt("purchaseState", 1) == 4) PurchaseState.PENDING else PurchaseState.PURCHASED
    val quantity: Int get() = json.optInt("quantity", 1)
    val isAcknowledged: Boolean get() = json.optBoolean("acknowledged", true)

    override fun toString() = "Purchase. Json: $originalJson"

    companion object {
        /** The JSON of a purchase of [productIds], as the store writes it. */
        fun json(orderId: String, packageName: String, productIds: List<String>, token: String, time: Long): String =
            JSONObject().put("orderId", orderId).put("packageName", packageName)
                .put("productIds", JSONArray(productIds)).put("purchaseTime", time)
                .put("purchaseState", 0).put("purchaseToken", token).put("quantity", 1)
                .put("acknowledged", false).toString()
    }
}

class ProductDetails internal constructor(
    val productId: String,
    val productType: String,
    val title: String,
    val name: String,
    val description: String,
    val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails?
) {
    class OneTimePurchaseOfferDetails internal constructor(val priceAmountMicros: Long, val priceCurrencyCode: String) {
        val formattedPrice: String get() = "$priceCurrencyCode " + java.math.BigDecimal(priceAmountMicros).movePointLeft(6).stripTrailingZeros().toPlainString()
    }

    override fun toString() = "ProductDetails{productId='$productId', productType='$productType', title='$title'}"
}

class QueryProductDetailsResult internal constructor(
    val productDetailsList: List<ProductDetails>,
    val unfetchedProductList: List<QueryProductDetailsParams.Product>
)

class QueryProductDetailsParams private constructor(val products: List<Product>) {
    class Product private constructor(val productId: String, val productType: String) {
        class Builder {
            private var id = ""
            private var type = ""
            fun setProductId(id: String) = apply { this.id = id }
            fun setProductType(type: String) = apply { this.type = type }
            fun build() = Product(id, type)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder {
        private var list: List<Product> = emptyList()
        fun setProductList(list: List<Product>) = apply { this.list = list }
        fun build() = QueryProductDetailsParams(list)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(
    val productDetailsParamsList: List<ProductDetailsParams>,
    val obfuscatedAccountId: String?,
    val obfuscatedProfileId: String?
) {
    class ProductDetailsParams private constructor(val productDetails: ProductDetails) {
        class Builder {
            private var details: ProductDetails? = null
            fun setProductDetails(details: ProductDetails) = apply { this.details = details }
            fun build() = ProductDetailsParams(details ?: throw IllegalArgumentException("ProductDetails is required"))
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder {
        private var list: List<ProductDetailsParams> = emptyList()
        private var account: String? = null
        private var profile: String? = null
        fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { this.list = list }
        fun setObfuscatedAccountId(id: String) = apply { account = id }
        fun setObfuscatedProfileId(id: String) = apply { profile = id }
        fun enableDeveloperBillingOption(params: DeveloperBillingOptionParams) = this
        fun build() = BillingFlowParams(list, account, profile)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class QueryPurchasesParams private constructor(val productType: String) {
    class Builder {
        private var type = BillingClient.ProductType.INAPP
        fun setProductType(type: String) = apply { this.type = type }
        fun build() = QueryPurchasesParams(type)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
    class Builder {
        private var token = ""
        fun setPurchaseToken(token: String) = apply { this.token = token }
        fun build() = AcknowledgePurchaseParams(token)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class ConsumeParams private constructor(val purchaseToken: String) {
    class Builder {
        private var token = ""
        fun setPurchaseToken(token: String) = apply { this.token = token }
        fun build() = ConsumeParams(token)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class InAppMessageParams private constructor() {
    object InAppMessageCategoryId {
        const val TRANSACTIONAL = 2
    }

    class Builder {
        fun addInAppMessageCategoryToShow(category: Int) = this
        fun build() = InAppMessageParams()
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class InAppMessageResult(val responseCode: Int, val purchaseToken: String?) {
    object InAppMessageResponseCode {
        const val NO_ACTION_NEEDED = 0
        const val SUBSCRIPTION_STATUS_UPDATED = 1
    }
}

class BillingConfig internal constructor(val countryCode: String)

class GetBillingConfigParams private constructor() {
    class Builder {
        fun build() = GetBillingConfigParams()
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class PendingPurchasesParams private constructor() {
    class Builder {
        fun enableOneTimeProducts() = this
        fun build() = PendingPurchasesParams()
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class EnableBillingProgramParams private constructor(val billingProgram: Int) {
    class Builder {
        private var program = 0
        fun setBillingProgram(program: Int) = apply { this.program = program }
        fun setDeveloperProvidedBillingListener(listener: DeveloperProvidedBillingListener) = this
        fun build() = EnableBillingProgramParams(program)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class DeveloperBillingOptionParams private constructor()

class UserChoiceDetails internal constructor(val externalTransactionToken: String, val products: List<String>)

class DeveloperProvidedBillingDetails internal constructor(val linkUri: String, val products: List<String>)

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface BillingConfigResponseListener {
    fun onBillingConfigResponse(billingResult: BillingResult, billingConfig: BillingConfig?)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(billingResult: BillingResult, result: QueryProductDetailsResult)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

fun interface ConsumeResponseListener {
    fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String)
}

fun interface InAppMessageResponseListener {
    fun onInAppMessageResponse(result: InAppMessageResult)
}

fun interface UserChoiceBillingListener {
    fun userSelectedAlternativeBilling(details: UserChoiceDetails)
}

fun interface DeveloperProvidedBillingListener {
    fun onUserSelectedDeveloperBilling(details: DeveloperProvidedBillingDetails)
}

class BillingProgramAvailabilityDetails internal constructor(val billingProgram: Int)

class BillingProgramReportingDetails internal constructor(val externalTransactionToken: String)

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

class LaunchExternalLinkParams private constructor(val billingProgram: Int, val linkUri: android.net.Uri?) {
    class Builder {
        private var program = 0
        private var uri: android.net.Uri? = null
        fun setBillingProgram(program: Int) = apply { this.program = program }
        fun setLinkType(type: Int) = this
        fun setLinkUri(uri: android.net.Uri) = apply { this.uri = uri }
        fun setLaunchMode(mode: Int) = this
        fun build() = LaunchExternalLinkParams(program, uri)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

interface BillingProgramAvailabilityListener {
    fun onBillingProgramAvailabilityResponse(billingResult: BillingResult, details: BillingProgramAvailabilityDetails)
}

interface BillingProgramReportingDetailsListener {
    fun onCreateBillingProgramReportingDetailsResponse(billingResult: BillingResult, billingProgramReportingDetails: BillingProgramReportingDetails?)
}

interface LaunchExternalLinkResponseListener {
    fun onLaunchExternalLinkResponse(billingResult: BillingResult)
}
