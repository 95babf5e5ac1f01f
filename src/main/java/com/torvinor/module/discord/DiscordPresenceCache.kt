package com.torvinor.module.discord

/**
 * 认证缓存项。包含 identity + access_token + 过期时间 + activity JSON。
 */
public data class DiscordPresenceCache(
    val identity: DiscordPresenceIdentity,
    val accessToken: String,
    val expireAtSeconds: Long,
    val activityJson: String?
)
