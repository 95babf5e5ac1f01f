/*
 * Declares the APM module's extern interface with two groups of string constants: names for
 * parameters supplied from outside, and names of operations callers can invoke.
 */
package com.landaren.combo.module.apm

import com.landaren.combo.extern.api.IComboExternInterface

/**
 * Adds no members of its own beyond the nested constant objects.
 */
interface IAPMModule : IComboExternInterface {

    /**
     * 提供外部传入的userId，aid，userDeviceId
     */
    object APMConfigParamsName {
        const val UID = "user_id"
        const val AID = "a_id"
        const val USER_DEVICE_ID = "user_device_id"
        const val USE_DEVICE_NAME = "use_device_name"
        const val GAME_VERSION = "game_version"
        const val SYMBOL_ID = "symbol_id"
    }

    /**
     * 提供外部可能需要的方法
     */
    object APMInvokeName {
        const val SET_UID = "set_uid"
        const val CONFIG = "config"
        const val GAMELOG_REPORT = "gamelog_report"
        const val BLOCK_REPORT = "block_report"
        const val SET_CUSTOM_DATA = "set_custom_data"
        const val SET_SERVER_ID = "set_server_id"
        const val SET_LRSAG = "set_lrsag"
        const val SET_AID = "set_aid"
        const val START = "start"
        /**
         * The constant name and its value differ here: SET_CUSTOM_KEY_VALUE holds
         * crash_add_custom_key_value, and DELETE_UNSENT_DUMP also carries the crash_ prefix.
         */
        const val SET_CUSTOM_KEY_VALUE = "crash_add_custom_key_value"
        const val IS_LAST_LAUNCH_CRASHED = "is_last_launch_crashed"
        const val DELETE_UNSENT_DUMP = "crash_delete_unsent_dump"
        const val CRASH_IN_JAVA = "crash_in_java"
        const val MAKE_ANR = "make_anr"
        const val SET_FTC_SWITCH = "set_ftc_switch"
        const val SET_USER_DEVICE_ID = "set_user_device_id"
        const val SET_BOX_CONFIG = "set_box_config"
        const val CALLBACK = "callback"
    }
}
