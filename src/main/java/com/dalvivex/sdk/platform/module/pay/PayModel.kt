package com.dalvivex.sdk.platform.module.pay

import com.dalvivex.sdk.platform.common.utils.AccountUtils
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.entity.AgeTicketEntity
import com.dalvivex.sdk.platform.entity.CreateOrderEntity
import com.landaren.combo.common.BaseResponse
import com.landaren.combo.common.ComboNetClient
import com.landaren.combo.info.SDKInfo
import com.landaren.combo.net.Response
import com.landaren.combo.net.rxadapter.Result
import com.landaren.combo.net.rxadapter.RxJavaObservableAdapter
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/** The pay server's calls: the order's params and its creation, and the age-gate ticket. */
class PayModel {

    /**
     * Creates the order on the pay server ([cluster] where the order must be made): the answer with
     * its headers, whatever its retcode.
     */
    fun createOrder(params: Map<String, Any>, cluster: String?): Observable<Response<BaseResponse<CreateOrderEntity>>> {
        val call = ComboNetClient.default().requestWithUrlId(URL_CREATE_ORDER)
            .withRequestConfig { request ->
                if (!cluster.isNullOrEmpty()) request.header("x-rpc-cluster", cluster)
                ComboNetClient.fullCommonHeader(request.body(params))
            }
            .newCall(CreateOrderEntity::class.java)
        return RxJavaObservableAdapter.adaptWithResponse(call)
    }

    /** The create-order [params] as a report shows them: without the amount. */
    fun filterAmount(params: Map<String, Any?>): Map<String, Any?> = params - "amount"

    /** The create-order params of a purchase, with the signed-in account and the game. */
    fun getCreateOrderParams(
        country: String?,
        orderId: String?,
        payPlat: String?,
        payType: String?,
        currency: String?,
        amount: Int,
        productId: String?,
        productName: String?,
        notifyUrl: String?,
        goodsPlat: String?,
        bizMeta: String?,
        expend: String?,
        priceTier: String? = null,
        lifecycleId: String? = null
    ): Map<String, Any> {
        val account = AccountUtils.getAccountInfo4Pay()
        val params = linkedMapOf<String, Any>(
            "app_id" to SdkConfig.getInstance().getGameConfig().appId,
            "uid" to (account?.uid ?: ""),
            "game_token" to (account?.getToken() ?: ""),
            "device_id" to SDKInfo.deviceId(),
            "country" to (country ?: ""),
            "ext_order_no" to (orderId ?: ""),
            "pay_plat" to (payPlat ?: ""),
            "pay_type" to (payType ?: ""),
            "currency" to (currency ?: ""),
            "amount" to amount,
            "goods_id" to (productId ?: ""),
            "goods_title" to (productName ?: ""),
            "notify_url" to (notifyUrl ?: ""),
            "goods_plat" to (goodsPlat ?: ""),
            "biz_meta" to (bizMeta ?: ""),
            "expend" to (expend ?: "")
        )
        priceTier?.let { params["price_tier"] = it }
        lifecycleId?.let { params["pay_lifecycle_id"] = it }
        return params
    }

    /**
     * The parental-consent ticket of the age-gate [payload]; the answer envelope whatever its
     * retcode, or the failure, as a [Result]. Sent off the main thread, answered on it.
     */
    fun ageLoadTicket(payload: String): Observable<Result<BaseResponse<AgeTicketEntity>>> =
        Observable.defer {
            val call = ComboNetClient.default()
                .requestWithUrlId(URL_AGE_LOAD_TICKET)
                .withRequestConfig {
                    it.post(mapOf("payload" to payload))
                    ComboNetClient.fullCommonHeader(it)
                }
                .newCall(AgeTicketEntity::class.java)
            RxJavaObservableAdapter.adaptWithBaseResponse(call)
        }
            .map { Result.of(it) }
            .onErrorReturn { Result.error(it) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

    companion object {
        const val URL_CREATE_ORDER = "createOrder"

        /** The URL id of the pay server's age-gate ticket. */
        const val URL_AGE_LOAD_TICKET = "ageLoadTicket"
    }
}
