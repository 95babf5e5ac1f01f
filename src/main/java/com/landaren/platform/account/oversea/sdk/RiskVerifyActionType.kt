/*
 * Lists the sign-in methods that can lead to a risk check, each with an integer code, and turns
 * them into action-type strings.
 */
package com.landaren.platform.account.oversea.sdk

enum class RiskVerifyActionType(val rawType: Int) {
    TYPE_PWD_ACCOUNT(1),
    TYPE_APPLE(2),
    TYPE_GOOGLE(3),
    TYPE_FB(4),
    TYPE_TWITTER(5),
    TYPE_EXTERNAL(6),
    TYPE_AUTH_TICKET(8),
    TYPE_DISCORD(9);

    /**
     * The when covers every entry with no else branch, so a new entry without a string here fails
     * to compile.
     */
    fun toUisubActionType() = when (this) {
        TYPE_PWD_ACCOUNT -> "password_login"
        TYPE_APPLE -> "apple_login"
        TYPE_GOOGLE -> "google_login"
        TYPE_FB -> "facebook_login"
        TYPE_TWITTER -> "twitter_login"
        TYPE_EXTERNAL -> "external_login"
        TYPE_AUTH_TICKET -> "auth_login"
        TYPE_DISCORD -> "discord_login"
    }
}
