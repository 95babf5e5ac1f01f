package com.dalvivex.sdk.platform.entity

import com.google.gson.annotations.SerializedName

/** The pay server's answer to the age-gate ticket request of a 148/149 payment. */
class AgeTicketEntity {
    @SerializedName("ticket")
    var ticket: String? = null

    @SerializedName("status")
    var status: Int = 0
}
