/*
 * Defines the Gson targets for the pay server's platform list: the reply with its platforms and
 * two display flags, each platform by name, and a price tier of country, currency and price.
 */
package com.dalvivex.sdk.platform.entity

import com.google.gson.annotations.SerializedName

/** The pay server's answer to listAppPayPlat: the pay platforms open to this purchase. */
class ListAppPayPlatReply {
    /**
     * If the reply has no pay_plats key, the list stays empty.
     */
    @SerializedName("pay_plats")
    var payPlats: List<PayPlatInfo> = emptyList()

    /**
     * Both flags stay null when the reply omits them, so a reader can tell a missing flag from
     * false.
     */
    @SerializedName("show_order_list")
    var showOrderList: Boolean? = null

    @SerializedName("show_notice")
    var showNotice: Boolean? = null
}

class PayPlatInfo {
    @SerializedName("name")
    var name: String = ""
}

class PriceTier {
    @SerializedName("country")
    var country: String = ""

    @SerializedName("currency")
    var currency: String = ""

    @SerializedName("price")
    var price: String = ""
}
