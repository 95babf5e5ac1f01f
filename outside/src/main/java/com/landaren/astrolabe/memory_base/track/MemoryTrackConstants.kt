/*
 * Event name strings passed as the report tag to MemoryTrackManager for the memory plugin's
 * initialisation, error and upload events.
 */
package com.landaren.astrolabe.memory_base.track

object MemoryTrackConstants {

    //==内存plugin自身初始化事件
    const val MEMORY_INITED = "memory_inited"
    const val MEMORY_OOM_CATCH_ERROR = "memory_oom_catch_error"
    const val MEMORY_ADD_CONFIG_ERROR = "memory_add_config_error"
    //==内存获取异常错误事件
    const val MEMORY_GET_TOTAL_INFO = "memory_get_total_info"
    //==内存定时上报异常事件
    const val MEMORY_TIME_UPLOAD_ERROR = "memory_time_upload_error"
}
