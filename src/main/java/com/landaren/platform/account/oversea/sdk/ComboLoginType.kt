/*
 * Maps each login channel to its integer code, and the codes are not contiguous.
 */
package com.landaren.platform.account.oversea.sdk

enum class ComboLoginType(val rawType: Int) {
    TYPE_UNSPECIFIC(0),
    TYPE_ACCOUNT(1),
    TYPE_FACEBOOK(3),
    TYPE_TWITTER(4),
    TYPE_GOOGLE(6),
    TYPE_DISCORD(26)
}
