package com.landaren.astrolabe.core.event

import com.landaren.astrolabe.core.Astrolabe
import com.landaren.combo.config.ConfigCenter

/**
 * The APM report server, one path per area. Its base comes from the setting `combo.host` (a
 * system property; tests and the example host point it at the stand-in server), else from the
 * settings' host.
 */
class ApmServiceInfo : IServiceInfo {
    override fun getUrl(): String = host() + "/apm/" + Astrolabe.internalArea.value + "/report"

    companion object {
        fun host(): String = ConfigCenter.host().trimEnd('/')
    }
}
