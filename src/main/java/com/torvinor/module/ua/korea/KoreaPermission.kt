/*
 * Holds one permission entry and picks the icon to show for it, falling back to a bundled default
 * chosen by the entry's title.
 */
package com.torvinor.module.ua.korea

import com.torvinor.support.base.Icon

data class KoreaPermission(
    val title: String? = null,
    val desc: String? = null,
    val icon: String? = null
) {
    /**
     * A blank icon or an http(s) URL is ignored: a title of " 마이크 " trims to a map key and yields
     * Icon.getIcon of the mic default png, while a null or unknown title returns null without
     * calling Icon.getIcon.
     */
    fun iconPath(): String? =
        if (icon.isNullOrBlank()
            || icon.startsWith("http://", ignoreCase = true)
            || icon.startsWith("https://", ignoreCase = true)) {
            // 用户没有自定义icon或定义的是网络ICON 使用默认图标
            TITLE_ICON_MAP[title?.trim()]?.let { Icon.getIcon(it) }
        } else {
            // 自定义包内图标
            Icon.getIcon(icon)
        }

    companion object {
        val TITLE_ICON_MAP: Map<String, String> = mapOf(
            "전화" to "korea_permission_phone_default.png",
            "계정" to "korea_permission_account_default.png",
            "주소록" to "korea_permission_contact_default.png",
            "앱사용정보" to "korea_permission_app_usage_default.png",
            "마이크" to "korea_permission_mic_default.png",
            "알림" to "korea_permission_notification_default.png",
        )
    }
}
