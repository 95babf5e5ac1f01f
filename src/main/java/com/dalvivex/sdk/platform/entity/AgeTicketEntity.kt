package com.dalvivex.sdk.platform.entity

import com.google.gson.annotations.SerializedName

/** The pay server's parental-consent ticket of an age-gated purchase. */
class AgeTicketEntity(
    @SerializedName("ticket")
    val ticket: String?
)
