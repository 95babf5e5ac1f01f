/*
 * Holds the pay server's create-order reply as Gson fills it in, each field read from its JSON
 * key.
 */
package com.dalvivex.sdk.platform.entity

import com.google.gson.annotations.SerializedName

/** The pay server's answer to create-order. */
class CreateOrderEntity {
    @SerializedName("order_no")
    var orderNo: String? = null

    @SerializedName("goods_id")
    var productId: String? = null

    @SerializedName("goods_type")
    var productType: String? = null

    @SerializedName("currency")
    var currency: String? = null

    @SerializedName("amount")
    var amount: String? = null

    @SerializedName("jwt")
    var jwt: String = ""

    @SerializedName("cluster")
    var cluster: String = ""

    /**
     * The text form names the order fields but leaves out jwt and cluster.
     */
    override fun toString(): String =
        "CreateOrderEntity{orderNo=$orderNo, productId=$productId, productType=$productType, currency=$currency, amount=$amount}"
}
