/*
 * Gson target for the data part of a reply: a token with its scope and expiry, plus an activity
 * object kept as raw JSON. Every field is nullable.
 */
package com.landaren.platform.account.oversea.sdk.data.remote.entity

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

internal class GetDiscordRolePresenceDataEntity(
    @SerializedName("access_token")
    val accessToken: String?,
    @SerializedName("scope")
    val scope: String?,
    @SerializedName("expire_at")
    val expireAt: Long?,
    @SerializedName("activity")
    val activity: JsonObject?
)
