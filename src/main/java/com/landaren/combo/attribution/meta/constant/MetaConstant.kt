/*
 * Gathers the Meta events module's stage tags, preference names, config keys and event-name
 * limits, and checks custom event names by a length cap then a regex unless m__m takes the call.
 */
package com.landaren.combo.attribution.meta.constant

import com.landaren.hotfix.runtime.patch.RuntimeDirector

object MetaConstant {
    /**
     * When set and isRedirect(0) is true, isEventNameLegal returns the dispatch result instead of
     * running the local check.
     */
    @JvmField
    var m__m: RuntimeDirector? = null

    /** 初始化 */
    const val STAGE_INIT_SUCCESS = "meta_init_success"
    const val STAGE_INIT_FAILED = "meta_init_failed"

    /** 激活 sdk */
    const val STAGE_ACTIVATE_SUCCESS = "meta_activate_success"
    const val STAGE_ACTIVATE_FAILED = "meta_activate_failed"

    /** 拉取 box 配置 */
    const val STAGE_BOX_CONFIG_LOAD_SUCCESS = "meta_box_config_load_success"
    const val STAGE_BOX_CONFIG_LOAD_FAILED = "meta_box_config_load_failed"

    /** 加载 module 配置 */
    const val STAGE_MODULE_CONFIG_LOAD_SUCCESS = "meta_module_config_load_success"
    const val STAGE_MODULE_CONFIG_LOAD_FAILED = "meta_module_config_load_failed"

    /** logEvent 失败 */
    const val STAGE_LOG_EVENT_FAILED = "meta_log_event_failed"

    // 事件名不合法
    const val STAGE_EVENT_NAME_ILLEGAL = "meta_event_name_illegal"


    /** SP */
    const val SP_NAME = "meta_sp"
    const val SP_KEY_META_ACTIVE = "meta_active_key"

    /** 自定义事件合法性校验 */
    @JvmField
    val EVENT_NAME_REGEX = "^[0-9a-zA-Z_]+[0-9a-zA-Z _-]*\$".toRegex()
    /**
     * Checked before EVENT_NAME_REGEX, which needs a letter, digit or underscore first and then
     * also allows spaces and hyphens, so "level_up 2" passes and "-start" fails.
     */
    const val MAX_EVENT_NAME_LENGTH = 40

    /** 缓存最大数量 */
    const val MAX_CACHED_EVENTS = 50

    /** box 配置项 */
    const val META_ENABLE = "combo_meta_app_events_enable"
    const val META_BOX_CONFIG = "meta_config"

    const val KEY_ENABLED = "enabled"
    const val KEY_DEVICE_BLACKLIST = "device_blacklist"

    /** 自定义事件名是否合法 */
    fun isEventNameLegal(eventName: String): Boolean {
        val director = m__m
        return if (director != null && director.isRedirect(0)) {
            // The cast throws unless the director returns a Boolean.
            director.invocationDispatch(0, this, eventName) as Boolean
        } else {
            // An empty name passes this cap but fails the regex, whose first class needs one
            // character.
            if (eventName.length > MAX_EVENT_NAME_LENGTH) {
                // 过长
                false
            } else eventName.matches(EVENT_NAME_REGEX)
        }
    }
}
