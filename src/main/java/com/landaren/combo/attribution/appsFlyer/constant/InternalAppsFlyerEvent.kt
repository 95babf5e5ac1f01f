/*
 * Lists the event names the SDK sends for its own events. Each constant carries the wire name it
 * is sent under, which is the constant's name in lower case. The last seven entries share the
 * event_referrer_is_ prefix.
 */
package com.landaren.combo.attribution.appsFlyer.constant

/**
 * The SDK's own events as AppsFlyer gets them; eventName is the name sent.
 */
enum class InternalAppsFlyerEvent(val eventName: String) {
    EVENT_ACTIVE("event_active"),
    EVENT_LOGIN("event_login"),
    EVENT_PAY_SUCCESS("event_pay_success"),
    EVENT_CREATE_ORDER("event_create_order"),
    EVENT_FIREBASE_CONSENT("event_firebase_consent"),
    EVENT_SERVER_ENTRY("event_server_entry"),
    EVENT_REFERRER_IS_NULL("event_referrer_is_null"),
    EVENT_REFERRER_IS_MISS("event_referrer_is_miss"),
    EVENT_REFERRER_IS_ORIGINAL("event_referrer_is_original"),
    EVENT_REFERRER_IS_ORGANIC("event_referrer_is_organic"),
    EVENT_REFERRER_IS_FB4A_ADSET_DUPLICATE("event_referrer_is_fb4a_adset_duplicate"),
    EVENT_REFERRER_IS_VIDEO_AD("event_referrer_is_video_ad"),
    EVENT_REFERRER_IS_OTHER("event_referrer_is_other");
}
