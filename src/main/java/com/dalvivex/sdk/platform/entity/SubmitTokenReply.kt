package com.dalvivex.sdk.platform.entity

import com.google.gson.annotations.SerializedName

/** The pay server's answer to submitToken: the intention the external purchase is booked under. */
class SubmitTokenReply {
    @SerializedName("intention_id")
    var intentionId: String = ""
}
