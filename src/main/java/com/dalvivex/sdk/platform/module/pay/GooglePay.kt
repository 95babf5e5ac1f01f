package com.dalvivex.sdk.platform.module.pay

import android.app.Activity
import com.dalvivex.sdk.platform.SdkActivity
import com.dalvivex.sdk.platform.module.pay.action.AbstractPayClient
import com.dalvivex.sdk.platform.module.pay.google.core.GooglePayClient

/** The game's start of a Google Play purchase. */
object GooglePay {

    /**
     * Buys [productId] through Google Play: opens the pay screen over [activity]; the result
     * comes back to [callback] once (success with the order number, cancel, or failure with
     * message and code). [extras] may hold "goods_plat", "biz_meta" and "expend".
     */
    @JvmStatic
    @JvmOverloads
    fun pay(
        activity: Activity,
        productId: String,
        productType: String,
        orderId: String,
        amount: Int,
        currency: String,
        priceTier: String?,
        productName: String,
        notifyUrl: String,
        callback: AbstractPayClient.PayResultCallback,
        extras: Map<String, String> = emptyMap()
    ) {
        val client = GooglePayClient()
        client.productId = productId
        client.productType = productType
        client.orderId = orderId
        client.amount = amount
        client.currency = currency
        client.priceTier = priceTier
        client.productName = productName
        client.notifyUrl = notifyUrl
        client.goodsPlat = extras["goods_plat"]
        client.bizMeta = extras["biz_meta"]
        client.expend = extras["expend"]
        client.setResultCallback(callback)
        activity.startActivity(SdkActivity.intent(activity, SdkActivity.PAGE_PAY).putExtra("pay", client))
    }
}
