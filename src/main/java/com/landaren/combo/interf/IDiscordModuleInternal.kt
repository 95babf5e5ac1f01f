package com.landaren.combo.interf

/**
 * Discord(DiscordApi)接入层接口
 */
interface IDiscordModuleInternal : IComboModuleInterfaceRoot {

    /**
     * String names for the two Rich Presence operations, set and clear.
     */
    object InvokeName {
        const val UPDATE_RICH_PRESENCE = "update_rich_presence"
        const val CLEAR_RICH_PRESENCE = "clear_rich_presence"
    }

    /**
     * Keys for Rich Presence fields: two text lines, start timestamp, large and small images with
     * hover text, region, and current and maximum party size.
     */
    object PresenceParams {
        /** 第一行文本 */
        const val DETAILS = "details"

        /** 第二行文本 */
        const val STATE = "state"

        /** 开始时间戳 */
        const val TIMESTAMP_START = "timestamp_start"

        /** 大头像名称 */
        const val LARGE_IMAGE = "large_image"

        /** 大头像悬停文字 */
        const val LARGE_TEXT = "large_text"

        /** 小头像名称 */
        const val SMALL_IMAGE = "small_image"

        /** 小头像悬停文字 */
        const val SMALL_TEXT = "small_text"

        /** 大区名称 */
        const val REGION = "region"

        /** 当前人数 */
        const val PARTY_SIZE_CURRENT = "party_size_current"

        /** 最大人数 */
        const val PARTY_SIZE_MAX = "party_size_max"

        /**
         * Identify the game account and game; these carry no display text.
         */
        const val GAME_UID = "game_uid"
        const val GAME_BIZ = "game_biz"

    }

    /**
     * Role 数据上报接口
     *
     * @param roleId 角色ID
     * @param serverId 服务器ID
     */
    fun onEnterGame(roleId: String, serverId: String)

    /**
     * 清除 Discord Rich Presence 状态
     */
    fun onLeaveGame()
}
