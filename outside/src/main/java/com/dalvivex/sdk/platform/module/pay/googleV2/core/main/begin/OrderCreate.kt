/*
 * Creates a server order for a Google Play purchase and turns the callback-based create-order
 * component into an RxJava Observable of GoogleOrder. execute defers all work until subscription.
 * It then stores the emitter, builds order parameters and a PayData from the pay client, shows
 * loading and passes both to the external component with this object as callback. onSuccess and
 * onError dismiss loading, send tracking and business reports, and signal the stored emitter.
 * Age-gate API errors go to PaymentAgeValidator, and their dialogs are moved onto the main thread
 * first.
 */
package com.dalvivex.sdk.platform.module.pay.googleV2.core.main.begin

import android.app.Activity
import android.os.Handler
import android.os.Looper

import com.torvinor.forMDKOS.data.PayData
import com.landaRen.support.http.APIException
import com.landaRen.support.http.CloudGameException
import com.landaren.combo.framework.ComboInternal
import com.dalvivex.sdk.platform.common.OSException
import com.dalvivex.sdk.platform.common.utils.BusinessDataReportClient
import com.dalvivex.sdk.platform.common.utils.CountryUtils
import com.dalvivex.sdk.platform.common.utils.GoogleOrderUtils
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.constants.PayPlat
import com.dalvivex.sdk.platform.entity.CreateOrderEntity
import com.dalvivex.sdk.platform.entity.GoogleOrder
import com.dalvivex.sdk.platform.module.pay.PayModel
import com.dalvivex.sdk.platform.module.pay.PayToastUtils
import com.dalvivex.sdk.platform.module.pay.action.AbstractPayClient
import com.dalvivex.sdk.platform.module.pay.agegate.PaymentAgeValidator
import com.dalvivex.sdk.platform.module.pay.googleV2.core.ICreateOrderComponent
import com.dalvivex.sdk.platform.module.pay.googleV2.core.main.ExtendGooglePayClient
import com.dalvivex.sdk.platform.module.pay.googleV2.core.main.finish.base.AbstractLoadingAndErrorTips
import com.dalvivex.sdk.platform.trace.MDKOSTracker

import okhttp3.Headers.Companion.toHeaders

import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers

class OrderCreate(
    private val externalCreateOrder: ICreateOrderComponent,
    private val payClient: AbstractPayClient,
    private val payModel: PayModel,
    private val dataReportClient: BusinessDataReportClient,
) : AbstractLoadingAndErrorTips(), ICreateOrderComponent.ICallback {

    /**
     * Assigned inside the Observable.create block in execute and read by both callbacks, so a
     * callback that arrives before subscription throws UninitializedPropertyAccessException. A
     * later subscription overwrites it, so callbacks reach only the most recent emitter.
     */
    lateinit var subscriber: Subscriber<in GoogleOrder>
    /**
     * Filled in execute before the create-order call. Both callbacks pass it through
     * payModel.filterAmount to build the report payload.
     */
    lateinit var orderParams: MutableMap<String, Any?>

    /**
     * Counts as success only when the server returned a non-empty orderNo, and then emits a single
     * GoogleOrder through onNext without onCompleted. An empty or null orderNo is reported and
     * emitted as an OSException instead.
     */
    override fun onSuccess(headers: Map<String, String>, entity: CreateOrderEntity) {
        dismissLoading()

        MDKOSTracker.trackPay(
            2,
            7,
            hashMapOf(
                "extOrderNum" to (payClient.orderId ?: ""),
                "orderNum" to (entity.orderNo ?: ""),
                "retcode" to 0,
                "if_out_buy" to (if (payClient.isCloudExtShop) "true" else "false"),
            )
        )
        // The reported product ID is the client's productId when orderNo is present and the
        // entity's otherwise. For example, orderNo "A1" with client productId "p1" reports "p1".
        // The amount is always sent as "0".
        ComboInternal.attributionInternal()?.reportOrder(
            mapOf(
                "currencyAmount" to "0",
                "currencyType" to entity.currency,
                "productID" to (if (!entity.orderNo.isNullOrEmpty()) payClient.productId else entity.productId)
                    .orEmpty(),
                "transactionId" to (entity.orderNo ?: ""),
            ),
        )
        // Overwrites the entity's product id and type with the client's values before conversion,
        // so the GoogleOrder built by GoogleOrderUtils.input carries the client's product.
        if (!entity.orderNo.isNullOrEmpty()) {
            entity.productId = payClient.productId
            entity.productType = payClient.productType

            dataReportClient.reportSuccess(
                "CreateOrder",
                "Creating order succeed",
                entity.toString(),
                payModel.filterAmount(orderParams).toString(),
            )
            dataReportClient.setData("luckyCatId" to (entity.orderNo ?: ""))

            subscriber.onNext(GoogleOrderUtils.input(entity))
            return
        }

        val exception = OSException("empty orderId!")
        dataReportClient.reportFailure(
            "CreateOrder",
            exception,
            "Creating order failed | ",
            payModel.filterAmount(orderParams).toString(),
        )
        subscriber.onError(exception)
    }

    override fun onError(headers: Map<String, String>, t: Throwable) {
        // Age gate handling has to run on the main thread
        if (t is APIException && (t.isAgeGateNeedAssurance || t.isBrPaymentForbidden) &&
            Looper.myLooper() != Looper.getMainLooper()
        ) {
            // Snapshots the headers before posting. The reposted call re-enters onError on the
            // main thread, where the Looper check no longer matches, so the full error path runs
            // exactly once there.
            val headersCapture = headers.toMap()
            Handler(Looper.getMainLooper()).post {
                onError(headersCapture, t)
            }
            return
        }
        if (t is APIException) {
            // The context comes from the response headers. When none is found, no age-gate dialog
            // is shown, but the toast, tracking, report and emitter error below still run.
            val ageGateContext =
                PaymentAgeValidator.getPaymentAgeGateWebContext(headers.toHeaders())
            if (ageGateContext != null) {
                when {
                    t.isAgeGateNeedAssurance -> {
                        PaymentAgeValidator.showAgeGateNeedAssurance(t, ageGateContext)
                    }
                    t.isBrPaymentForbidden -> {
                        PaymentAgeValidator.showBrPaymentForbidden(t, ageGateContext)
                    }
                }
            }
        }
        dismissLoading()
        // The generic error toast is skipped for errors with their own handling
        // (createOrderFailedUniquely) and for a cloud-game token-invalid error. It is also skipped
        // whenever PayToastUtils rules out a toast for this client and product.
        if (
            !((t is APIException && createOrderFailedUniquely(t)) ||
                (t is CloudGameException && isCloudGamePenetrate(t))) &&
            PayToastUtils.shouldShowPayFailedToast(
                payClient.isCloudExtShop,
                payClient.productId
            )
        ) {
            showErrorTips(t)
        }

        // Only an APIException carries a code, so only that branch adds retcode.
        val trackExtra = if (t is APIException) {
            hashMapOf(
                "extOrderNum" to (payClient.orderId ?: ""),
                "retcode" to t.code,
                "if_out_buy" to (if (payClient.isCloudExtShop) "true" else "false"),
            )
        } else {
            hashMapOf(
                "extOrderNum" to (payClient.orderId ?: ""),
                "if_out_buy" to (if (payClient.isCloudExtShop) "true" else "false"),
            )
        }
        MDKOSTracker.trackPay(
            2,
            8,
            trackExtra
        )
        dataReportClient.reportFailure(
            "CreateOrder",
            t,
            "Creating order failed | ",
            payModel.filterAmount(orderParams).toString(),
        )
        subscriber.onError(t)

        // Runs after the emitter has already failed. For VPC or restrict age-gate errors it loads
        // the ticket from the payload header, and does nothing when that header is missing or
        // empty.
        if (t is APIException && (t.isAgeGateNeedVPC || t.isAgeGateRestrict)) {
            val ticket = headers.toHeaders().get(PaymentAgeValidator.X_RPC_AGE_GATE_PAYLOAD)
            if (!ticket.isNullOrEmpty()) {
                PaymentAgeValidator.loadTicket(payModel, t.code, ticket)
            }
        }
    }

    /**
     * The country is read once, when execute is called, and a null value falls back to "CHN".
     * Every subscription repeats the start report, the tracking event and the create-order
     * request. Order parameters come from the payModel argument, while the callbacks report
     * through the constructor's payModel.
     */
    fun execute(activity: Activity, payModel: PayModel): Observable<GoogleOrder> {
        val country = CountryUtils.country
        return Observable.create<GoogleOrder> { emitter ->
            subscriber = emitter

            dataReportClient.reportStarting("CreateOrder")
            MDKOSTracker.trackPay(
                2,
                6,
                hashMapOf(
                    "extOrderNum" to (payClient.orderId ?: ""),
                    "if_out_buy" to (if (payClient.isCloudExtShop) "true" else "false"),
                ),
            )

            orderParams = payModel.getCreateOrderParams(
                country ?: "CHN",
                payClient.orderId,
                PayPlat.GooglePlay.displayName,
                "",
                payClient.currency,
                payClient.amount,
                payClient.productId,
                payClient.productName,
                payClient.notifyUrl,
                payClient.goodsPlat,
                payClient.bizMeta,
                payClient.expend
            )

            // payClient must be an ExtendGooglePayClient at this point, or the cast throws inside
            // the create block.
            val payDataInfo = PayData(
                payClient.amount,
                payClient.productId,
                payClient.productName,
                payClient.productDesc,
                payClient.expend,
                payClient.orderId,
                payClient.currency,
                (payClient as ExtendGooglePayClient).priceTier,
                payClient.notifyUrl,
                payClient.goodsPlat,
                payClient.bizMeta,
                payClient.priceTier
            )

            showLoading()
            // The header map asks for age-gate handling, and the result returns through the
            // ICallback methods of this object.
            externalCreateOrder.onCreateOrder(
                mapOf(
                    "x-rpc-age_gate" to "true"
                ),
                payDataInfo,
                this
            )
        }.subscribeOn(AndroidSchedulers.mainThread())
    }

    /**
     * True for errors handled by their own flow, which suppresses the generic toast.
     * isPayLimit4Janpan counts only when the current account's type is not 3.
     */
    private fun createOrderFailedUniquely(t: APIException): Boolean {
        return (t.isPayLimit4Janpan && SdkConfig.getInstance().currentAccountEntity.type != 3) ||
            t.isAi ||
            t.isPayRisk ||
            t.isSpecificRisk ||
            t.isTokenInvalidWhenPay ||
            t.isAgeGateNeedVPC ||
            t.isAgeGateRestrict ||
            PaymentAgeValidator.isDirectAgeGateFlowActive(t)
    }

    /**
     * Only a token-invalid cloud-game error counts as handled elsewhere.
     */
    private fun isCloudGamePenetrate(t: CloudGameException) = t.isTokenInvalidWhenPay

}
