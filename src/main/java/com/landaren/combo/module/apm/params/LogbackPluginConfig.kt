package com.landaren.combo.module.apm.params

/** The "logback_config" object of the start JSON; every field may be left out. */
data class LogbackPluginConfig(
    var enable_retrieve: Boolean? = null,
    var public_token: String? = null,
    var log_level: String? = null,
    var single_file_max_size: Long? = null,
    var expired_days: Int? = null,
    var max_cache_size: Long? = null
)
