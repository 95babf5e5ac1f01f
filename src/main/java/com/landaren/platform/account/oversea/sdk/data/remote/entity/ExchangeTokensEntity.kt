package com.landaren.platform.account.oversea.sdk.data.remote.entity

import com.google.gson.annotations.SerializedName

/** The account server's answer to a token exchange: one token per type asked for. */
internal class ExchangeTokensEntity(
    @SerializedName("tokens")
    val tokens: List<Token>?
) {
    class Token(
        @SerializedName("token_type")
        val tokenType: Int,
        @SerializedName("token")
        val token: String?,
        @SerializedName("is_v2")
        val isV2: Boolean
    )
}
