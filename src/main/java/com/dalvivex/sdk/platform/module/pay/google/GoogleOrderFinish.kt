/*
 * Finishes a paid Google order in two chained steps. First, verify posts the order and its store
 * purchase data to the pay server and derives from the reply whether to consume. Then endAtStore
 * hands a GoogleAcknowledge to the agent and waits for the store's first answer. An error from
 * either step ends the returned Observable with that error. Reports mark the start and success of
 * verification through the shared report client.
 */
package com.dalvivex.sdk.platform.module.pay.google

import com.dalvivex.sdk.platform.common.OSException
import com.dalvivex.sdk.platform.common.utils.AccountUtils
import com.dalvivex.sdk.platform.common.utils.BusinessDataReportClient
import com.dalvivex.sdk.platform.constants.Scene
import com.dalvivex.sdk.platform.entity.GoogleOrder
import com.dalvivex.sdk.platform.module.pay.google.base.GoogleAcknowledge
import com.landaren.combo.common.ComboNetClient
import com.landaren.combo.net.rxadapter.RxJavaObservableAdapter
import rx.Observable

/**
 * Finishes a paid Google order: the pay server verifies the purchase and books it, then the store
 * purchase is consumed (a consumable product) or acknowledged. Emits true once both are done.
 */
class GoogleOrderFinish(
    private val reportClient: BusinessDataReportClient,
    private val scene: Scene,
    private val extra: Any?,
    private val isCloudExtShop: Boolean,
    private val productId: String?
) {

    /**
     * Each verification result is passed on as the consume flag, so a server rejection never
     * reaches the store.
     */
    fun selectFinish(agent: GoogleIABAgent, order: GoogleOrder, isReplenish: Boolean): Observable<Boolean> =
        verify(order, isReplenish).flatMap { consume -> endAtStore(agent, order, consume) }

    private fun verify(order: GoogleOrder, isReplenish: Boolean): Observable<Boolean> {
        reportClient.reportStarting("FinishOrder", "Verifying order ${order.orderNo} (${scene.name})")
        // The account is read and the request built when selectFinish is called, not on
        // subscription; with no account, uid and game_token are sent as null.
        val account = AccountUtils.getAccountInfo4Pay()
        val call = ComboNetClient.default().requestWithUrlId(URL_FINISH_ORDER)
            .withRequestConfig { request ->
                ComboNetClient.fullCommonHeader(request).body(
                    mapOf(
                        "order_no" to order.orderNo,
                        "goods_id" to (order.productId ?: productId),
                        "google_order_no" to order.googleOrderNo,
                        "purchase_token" to order.purchaseToken,
                        "purchase_data" to order.purchaseData,
                        "signature" to order.signature,
                        "uid" to account?.uid,
                        "game_token" to account?.getToken(),
                        "if_out_buy" to isCloudExtShop,
                        "replenish" to isReplenish
                    )
                )
            }
            .newCall(Map::class.java)
        // Example: a reply of {"consume": false} gives false even for product type "1", while a
        // reply with no Boolean "consume" falls back to the type check.
        return RxJavaObservableAdapter.adapt(call).map { data ->
            reportClient.reportSuccess("FinishOrder", "Verifying order succeed", data?.toString())
            // The server says whether the product is consumable; a one-time product ("1") is.
            (data?.get("consume") as? Boolean) ?: (order.productType == "1")
        }
    }

    private fun endAtStore(agent: GoogleIABAgent, order: GoogleOrder, consume: Boolean): Observable<Boolean> {
        // Without a purchase token the chain fails here, before anything is sent to the store.
        val token = order.purchaseToken
            ?: return Observable.error(OSException("Finishing order failed | no purchase token"))
        return Observable.defer {
            val acknowledge = GoogleAcknowledge(token, consume)
            // The subject behind getResult does not replay, so the connected replay records the
            // store's answer even if it arrives before take(1) is subscribed; connecting after
            // ackConsume could lose it.
            val result = acknowledge.getResult().onBackpressureBuffer().replay()
            result.connect()
            agent.ackConsume(acknowledge)
            result.take(1)
        }
    }

    companion object {
        const val URL_FINISH_ORDER = "finishOrder"
    }
}
