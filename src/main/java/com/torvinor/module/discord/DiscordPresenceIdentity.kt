package com.torvinor.module.discord

/**
 * 认证身份三元组：accountId + serverId + roleId。
 */
public data class DiscordPresenceIdentity(
    val accountId: String,
    val serverId: String,
    val roleId: String
)
