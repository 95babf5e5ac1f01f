package com.dalvivex.sdk.platform.entity

import com.google.gson.annotations.SerializedName

/** The pay server's answer to submitToken: the intention the submitted token stands for. */
class SubmitTokenReply {
    @SerializedName("intention_id")
    var intentionId: String = ""
}
