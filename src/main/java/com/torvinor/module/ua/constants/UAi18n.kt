/*
 * Gathers the string keys for agreement, permission-consent and network-error text as compile-time
 * constants, so callers use a named constant instead of a literal. Each value is the lowercase
 * form of its constant's name, except USER_AGREEMENT_NOTICE_CONTENT_WITH_THIRD, whose value ends
 * in _privacy.
 */
package com.torvinor.module.ua.constants

/**
 * internal keeps these keys inside this Kotlin module; because each member is const val, its value
 * is inlined wherever it is used, so a changed value reaches only code compiled after the change.
 */
internal object UAi18n {

    /** 用户协议标题. */
    const val USER_AGREEMENT_TITLE = "user_agreement_title"

    /** 用户协议公告标题. */
    const val USER_AGREEMENT_CONTENT = "user_agreement_content"

    /** 更新文案1. */
    const val USER_AGREEMENT_UPDATE_TITLE = "user_agreement_update_title"

    /** 更新文案. */
    const val USER_AGREEMENT_UPDATE_CONTENT = "user_agreement_update_content"

    /** 更新确认文案. */
    const val USER_AGREEMENT_MARKETING_UPDATE_TITLE = "user_agreement_marketing_update_title"

    /** 更新确认文案. */
    const val USER_AGREEMENT_MARKETING_CONTENT = "user_agreement_marketing_content"

    /** 全部协议. */
    const val USER_AGREEMENT_ALL_AGREE = "user_agreement_all_agree"

    /** 必选协议. */
    const val USER_AGREEMENT_REQUIRED = "user_agreement_required"

    /** 非必选协议. */
    const val USER_AGREEMENT_OPTIONAL = "user_agreement_optional"

    /** 协议内容. */
    const val USER_AGREEMENT_NOTICE_CONTENT = "user_agreement_notice_content"

    /** 协议内容. */
    const val USER_AGREEMENT_NOTICE_CONTENT_WITH_THIRD = "user_agreement_notice_content_with_third_privacy"

    /** UA协议名称. */
    const val USER_AGREEMENT_NOTICE_UA = "user_agreement_notice_ua"

    /** 个人信息协议名称. */
    const val USER_AGREEMENT_NOTICE_PRIVACY = "user_agreement_notice_privacy"

    /** 第三方个人信息协议名称. */
    const val USER_AGREEMENT_NOTICE_THIRD_PRIVACY = "user_agreement_notice_third_privacy"

    /** 未成年人协议名称. */
    const val USER_AGREEMENT_NOTICE_MINORS = "user_agreement_notice_minors"

    /** 协议提示. */
    const val USER_AGREEMENT_AGREE_TIPS = "user_agreement_agree_tips"

    /** 拒绝协议. */
    const val USER_AGREEMENT_REFUSE_TIPS = "user_agreement_refuse_tips"

    /** 韩国先决条件总概要 */
    const val KOREAN_PRIVACY_SUMMARY_1 = "korean_privacy_summary_1"

    /** 权限协商弹窗标题. */
    const val PERMISSIONS_TIPS_TITLE = "permissions_tips_title"

    /** 权限协商弹窗文案. */
    const val PERMISSIONS_TIPS_DESC = "permissions_tips_desc"

    /**
     * Carries the user_agreement_ prefix of the agreement keys above even though it sits among the
     * permission keys.
     */
    const val USER_AGREEMENT_LINK_CLICK_DESC = "user_agreement_link_click_desc"

    /** 权限协商弹窗必申请权限文案. */
    const val PERMISSIONS_TIPS_REQUIRED = "permissions_tips_required"

    /** 权限协商弹窗非必申请权限文案. */
    const val PERMISSIONS_TIPS_OPTIONAL = "permissions_tips_optional"

    /** 权限确认文案. */
    const val PERMISSIONS_TIPS_CONFIRM = "permissions_tips_confirm"

    /** 网络问题. */
    const val CHECK_NETWORK = "check_network"

    /** 刷新文案. */
    const val REFRESH = "refresh"

    /** 退出游戏文案. */
    const val EXIT = "exit"

    /** 重新阅读文案. */
    const val RE_READ = "re_read"

    /** 网络请求超时. */
    const val NETWORK_TIME_OUT = "network_time_out"

    /** 接受文案. */
    const val ACCEPT = "accept"

    /** 拒绝文案. */
    const val REFUSE = "refuse"

    /**
     * A separate key from ACCEPT, so the two can carry different text.
     */
    const val AGREE = "agree"

    /**
     * Likewise a separate key from REFUSE.
     */
    const val CANCEL = "cancel"
}
