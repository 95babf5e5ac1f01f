/*
 * Runs a Google Play purchase as one Rx chain. Product details from the shared state become a
 * server order, which is stored in the state as soon as it is created. The billing sheet is
 * launched on the main thread, the returned purchase is matched to the order and saved locally,
 * and the order is finished on an IO thread, emitting its order number. The matching and finishing
 * steps are reused for purchases that already exist.
 */
package com.dalvivex.sdk.platform.module.pay.google.core

import android.app.Activity
import android.text.TextUtils
import com.android.billingclient.api.Purchase
import com.landaRen.support.http.APIException
import com.dalvivex.sdk.platform.common.OSException
import com.dalvivex.sdk.platform.common.db.daoImpl.GoogleOrderDaoImpl
import com.dalvivex.sdk.platform.common.http.NoContextSubscriber
import com.dalvivex.sdk.platform.common.utils.GoogleOrderUtils
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.constants.Scene
import com.dalvivex.sdk.platform.entity.GoogleOrder
import com.dalvivex.sdk.platform.module.pay.PayModel
import com.dalvivex.sdk.platform.module.pay.google.GoogleIABAgent
import com.dalvivex.sdk.platform.module.pay.google.GoogleOrderFinish
import com.dalvivex.sdk.platform.module.pay.google.compat.ProductDetailCompat
import com.dalvivex.sdk.platform.module.pay.google.core.util.PayFlowState
import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Google Play 支付全流程编排：whose chain is
 *   query ProductDetail → create Order → launch BillingFlow → finish Order.
 *
 * Depends on [PayFlowState] for both product detail and the resulting [GoogleOrder].
 */
class GooglePlayBillingFlow(val host: GooglePayClient) {

    /**
     * Returns a cold Observable, so no order is created and nothing is launched until it is
     * subscribed.
     */
    fun execute(
        activity: Activity,
        payModel: PayModel,
        payAgent: GoogleIABAgent,
        state: PayFlowState,
    ): Observable<String> {
        // The created order is written to state before it is emitted, because the finish step
        // reads state.googleOrder rather than the mapped value.
        val createdOrder = state.skuDetailsObservable
            .flatMap { skuDetail ->
                host.createOrder(payModel, host.getOrderParams(payModel), 2)
                    .map { result -> result.googleOrder.also { state.googleOrder = it } }
            }
            .observeOn(AndroidSchedulers.mainThread())

        // Launching switches to the main thread because Play's launchBillingFlow must run on the
        // UI thread. state.skuDetails!! throws if the details were not stored by the time an order
        // emits.
        return createdOrder
            .flatMap { order -> launchBillingFlow(activity, payAgent, state.skuDetails!!, order) }
            .observeOn(Schedulers.io())
            .flatMap { purchase -> finishOrder(payAgent, state.googleOrder) }
    }

    private fun launchBillingFlow(
        activity: Activity,
        payAgent: GoogleIABAgent,
        skuDetails: ProductDetailCompat,
        googleOrder: GoogleOrder,
    ): Observable<Purchase> {
        // The result listener subscribes before launchGoogleIAB is called, so it is in place
        // before the billing sheet can return. The listener forwards the subject's purchase list
        // or error to this Observable.
        return Observable.create { innerSubscriber ->
            val launchSubject = payAgent.launchBillingFlow.createSubject()
            launchSubject
                .observeOn(Schedulers.io())
                .subscribe(object : NoContextSubscriber<List<Purchase>>() {
                    override fun call(purchaseList: List<Purchase>) {
                        onBillingSuccess(purchaseList, googleOrder, innerSubscriber)
                    }

                    // A cancelled or failed purchase ends the payment through handlePayFlowError.
                    override fun handleOnError(e: Throwable?) {
                        innerSubscriber.onError(e)
                    }
                })

            host.reportClient.reportStarting("LaunchBilling",
                "Launching Google billing for productId=${host.productId}")
            payAgent.launchGoogleIAB(activity, skuDetails)
        }
    }

    /** Emits the first purchase whose product matches the order, or fails if there is none. */
    private fun onBillingSuccess(
        purchaseList: List<Purchase>,
        googleOrder: GoogleOrder,
        purchaseSubscriber: Subscriber<in Purchase>,
    ) {
        // Only the first product of each purchase is compared. For example, purchases [A, B] with
        // order productId B emit B's purchase.
        for (purchase in purchaseList) {
            if (purchase.products.isNotEmpty() &&
                TextUtils.equals(purchase.products[0], googleOrder.productId)
            ) {
                host.reportClient.reportSuccess(
                    "LaunchBilling",
                    "Launching billing succeed",
                    purchase.originalJson
                )
                // An empty txid is recorded when Play gives no orderId.
                host.reportClient.setData("txid" to (purchase.orderId ?: ""))
                // The purchase data is persisted before emitting, so the local order holds it
                // before finishing starts.
                updateWithPurchase(googleOrder, purchase)
                purchaseSubscriber.onNext(purchase)
                return
            }
        }
        // Reached for an empty list, or when no purchase's first product matches.
        val error = OSException("not find purchase with same productId")
        host.reportClient.reportFailure("LaunchBilling", error, "Launching billing failed | ")
        purchaseSubscriber.onError(error)
    }

    /**
     * Skips the launch step: it matches an already obtained purchase list to the order and then
     * finishes it.
     */
    fun finishExistingGoogleOrder(
        agent: GoogleIABAgent,
        purchaseList: List<Purchase>,
        googleOrder: GoogleOrder,
    ): Observable<String> {
        return Observable.create<Purchase> { subscriber ->
            onBillingSuccess(purchaseList, googleOrder, subscriber)
        }
            .flatMap { purchase -> finishOrder(agent, googleOrder) }
    }

    private fun finishOrder(
        payAgent: GoogleIABAgent,
        googleOrder: GoogleOrder,
    ): Observable<String> {
        return Observable.create { subscriber ->
            GoogleOrderFinish(
                host.reportClient, Scene.Pay, null, host.isCloudExtShop, host.productId
            )
                .selectFinish(payAgent, googleOrder, false)
                .observeOn(Schedulers.io())
                .subscribe(object : NoContextSubscriber<Boolean>() {
                    override fun call(success: Boolean) {
                        // Only a true result clears the stored order and emits the order number.
                        if (success) {
                            clearOrder(googleOrder)
                            subscriber.onNext(googleOrder.orderNo)
                        } else {
                            subscriber.onError(OSException(OSTools.getString("finish order fail")))
                        }
                    }

                    override fun handleOnError(e: Throwable?) {
                        e?.let {
                            // An APIException with isSpecificRisk also deletes the stored order.
                            // Any other error leaves it in the database.
                            if (e is APIException && e.isSpecificRisk()) {
                                clearOrder(googleOrder)
                            }
                        }
                        // A null throwable is replaced by the same finish-fail OSException that is
                        // used when success is false.
                        subscriber.onError(
                            e ?: OSException(OSTools.getString("finish order fail"))
                        )
                    }
                })
        }
    }

    /**
     * The purchase is parsed even when the order is null. The order is saved only if merging
     * leaves a non-empty googleOrderNo.
     */
    private fun updateWithPurchase(googleOrder: GoogleOrder?, purchase: Purchase) {
        val apart = GoogleOrderUtils.input(purchase)
        val googleOrderDao = GoogleOrderDaoImpl()
        if (googleOrder != null) {
            GoogleOrderUtils.acquireGoogleApart(googleOrder, apart)
            if (!TextUtils.isEmpty(googleOrder.googleOrderNo)) {
                googleOrderDao.replaceOrder(googleOrder)
            }
        }
    }

    /**
     * Deletion is keyed by productId, not by order number.
     */
    private fun clearOrder(googleOrder: GoogleOrder?) {
        val googleOrderDao = GoogleOrderDaoImpl()
        if (googleOrder != null) {
            googleOrderDao.deleteOrderByProductId(googleOrder.productId)
        }
    }
}
