package com.dalvivex.sdk.platform.module.pay.google.core

import android.app.Activity
import com.torvinor.framework.utils.ComboLog
import com.dalvivex.sdk.platform.common.utils.GoogleOrderUtils
import com.dalvivex.sdk.platform.entity.ListAppPayPlatReply
import com.dalvivex.sdk.platform.entity.PayPlatInfo
import com.dalvivex.sdk.platform.entity.PriceTier
import com.dalvivex.sdk.platform.module.pay.PayModel
import com.dalvivex.sdk.platform.module.pay.google.compat.ProductDetailCompat
import com.dalvivex.sdk.platform.module.pay.google.core.util.PayFlowOutcome
import com.dalvivex.sdk.platform.module.pay.google.core.util.PayFlowState
import com.dalvivex.sdk.platform.module.pay.webcheckout.WebCheckoutSessionRegistry
import com.dalvivex.sdk.platform.module.pay.webcheckout.WebCheckoutUrlBuilder
import rx.Observable
import java.util.UUID

/**
 * Web checkout: the pay server's cashier page, for a purchase that listAppPayPlat opens to
 * several platforms or to one that is not Google's.
 *
 * With the store product at hand it creates the order for the first platform at the store
 * price, registers a session that the checkout screen reports to, and emits the page's
 * parameters with the session id; GooglePayClient builds the page URL and opens the screen.
 */
internal class WebCheckoutFlow(private val host: GooglePayClient) {

    fun execute(
        activity: Activity,
        payModel: PayModel,
        state: PayFlowState,
        reply: ListAppPayPlatReply
    ): Observable<PayFlowOutcome> {
        return state.skuDetailsObservable.take(1)
            .flatMap { skuDetails ->
                val ctx = checkoutPageContext(state, skuDetails, reply)
                ComboLog.d("$TAG: creating order for plat=${ctx.chosenPlat.name}, price=${ctx.chosenPriceTier.price} ${ctx.chosenPriceTier.currency}")
                host.createOrder(payModel, host.getOrderParamsForWebCheckout(payModel, ctx), 18)
                    .map<PayFlowOutcome> { result ->
                        val entity = result.entity
                        val session = host.createWebCheckoutSession(activity, payModel, ctx, skuDetails, entity.cluster)
                        val sessionId = UUID.randomUUID().toString()
                        session.attachSessionId(sessionId)
                        WebCheckoutSessionRegistry.register(sessionId, session)
                        val params = WebCheckoutUrlBuilder.buildParams(
                            ctx, entity, host.productId, host.productName, host.priceTier
                        )
                        ComboLog.d("$TAG: checkout page ready, orderNo=${params.orderNo}, sessionId=$sessionId")
                        PayFlowOutcome.ReadyToCheckoutPage(params, sessionId)
                    }
            }
    }

    companion object {
        const val TAG = "WebCheckoutFlow"

        /**
         * The cashier's context: the given platform (the reply's first by default) at the store price (in the
         * store's minor unit, as GooglePayClient takes the amount) in the store country.
         */
        fun checkoutPageContext(
            state: PayFlowState,
            skuDetails: ProductDetailCompat,
            reply: ListAppPayPlatReply,
            plat: PayPlatInfo = reply.payPlats[0]
        ): WebCheckoutUrlBuilder.CheckoutPageContext {
            val currency = skuDetails.priceCurrencyCode ?: ""
            val priceTier = PriceTier().apply {
                country = state.storeCountry ?: ""
                this.currency = currency
                price = GoogleOrderUtils.getRealAmount(skuDetails).toInt().toString()
            }
            return WebCheckoutUrlBuilder.CheckoutPageContext(currency, reply, plat, priceTier)
        }
    }
}
