package com.landaren.combo.attribution.tiktok.constant

/**
 * eventName is the string value used for the event, kept separate from the constant name, so
 * renaming a constant leaves it unchanged.
 */
internal enum class InternalTikTokEvent(val eventName: String) {
    EVENT_CREATE_ORDER("event_create_order"),
    EVENT_LOGIN("event_login"),
    EVENT_PAY_SUCCESS("event_pay_success");
}
