/*
 * Collects the string keys used to look up combo config values for payment, login, consent,
 * sharing, webview and email-binding options. Each constant is only a key name. Its value type and
 * default are not set here.
 */
package com.torvinor.support.constants

object ComboConfigKeys {
    const val LIST_GOODS_WORK_MODE = "list_goods_work_mode"

    /**
     * 允许使用剪贴板？
     */
    const val DISABLE_PASTE_BOARD = "disable_pasteboard"

    /**
     * 绑定谷歌支付订单号与AID、UID关系
     */
    const val ENABLE_BIND_GOOGLE_PAY_AID_UID = "enable_bind_google_pay_aid_uid"

    const val HTTP_KEEP_ALIVE_TIME = "http_keep_alive_time"

    const val ENABLE_WEBVIEW_JOYPAD = "enable_webview_joypad"
    const val ENABLE_NOTICE_JOYPAD = "enable_notice_joypad"

    /**
     * 邮箱帮助页面的相关配置项
     */
    const val EMAIL_BIND_REMIND = "email_bind_remind"
    const val EMAIL_BIND_REMIND_INTERVAL = "email_bind_remind_interval"
    const val DISABLE_EMAIL_BIND_SKIP = "disable_email_bind_skip"

    /**
     * 分享相关配置
     */
    const val SHARE_TWITTER_COMPAT_CONFIG = "share_twitter_compat_config"
    const val SHARE_PINTEREST_COMPAT_CONFIG = "share_pinterest_compat_config"

    /**
     * Three consent keys are grouped by country: one enables consent by country, one sets consent
     * false for countries, and one sets consent by age for countries.
     */
    const val ENABLE_CONSENT_BY_COUNTRY = "enable_consent_by_country"
    
    const val SET_CONSENT_FALSE_COUNTRY = "set_consent_false_country"

    const val SET_CONSENT_BY_AGE_COUNTRY = "set_consent_by_age_country"

    const val LAUNCH_USER_AGREEMENT_TIMEOUT = "launch_user_agreement_timeout"

    const val ENABLE_BILLING_PROGRAMS = "enable_billing_programs"
    /**
     * The constant name and its key string differ, since the key has no get_ prefix.
     */
    const val GET_GOOGLE_PRODUCT_INFO_RETRY_COUNT = "google_product_info_retry_count"
    const val ENABLE_WEB_CHECKOUT = "enable_web_checkout"

    const val PAY_PLATFORM_H5_LOADING_LIMIT = "pay_platform_h5_loading_limit"
    
    const val KIBANA_DB_IS_UPDATE = "kibana_db_is_update"

    const val WATER_MARK_ENABLE_WEB_NOTICE = "watermark_enable_web_notice"

    const val RESUME_UNITY_FOCUS = "resume_unity_focus"
    
    const val VALS = "vals"

    const val CONSENT_BANNER_ENABLE = "consent_banner_enable"
    
    const val DISABLE_SILENT_NOTIFY_REPORT = "disable_silent_notify_report"
    
    const val LOGIN_FLOW_NOTIFICATION = "login_flow_notification"

    /**
     * The name ends in SWITCH while the key string ends in _enable, so searches by name and by key
     * will not match each other.
     */
    const val BOX_GOOGLE_GAME_SERVICE_SWITCH = "box_google_game_service_enable"

    const val DISABLE_DEVICE_LIMIT = "disable_device_limit"
    const val COMBO_CLIENT_CONFIG = "combo_client_config"
    const val ENABLE_REGISTER_AUTOLOGIN = "enable_register_autologin"

    /**
     * 是否启用google 凭证管理登录
     */
    const val ENABLE_GOOGLE_CREDENTIAL_LOGIN = "enable_google_credential_login"

    const val ENABLE_WEBVIEW_UNI_COMMAND_TAKE_OVER = "enable_webview_uni_command_take_over"
    
    /**
     * Kotlin flags every use of this constant with a deprecation warning, but the key string is
     * still available.
     */
    @Deprecated("since 2.43")
    const val ENABLE_USER_CENTER_V2 = "enable_user_center_v2"

    // 是否启用google取消登录回调
    const val ENABLE_GOOGLE_CANCEL_CALLBACK = "enable_google_cancel_callback"

    const val WEB_VIEW_TRACK_DIVISOR = "webview_track_divisor"
}
