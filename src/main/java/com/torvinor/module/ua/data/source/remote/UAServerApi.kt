package com.torvinor.module.ua.data.source.remote

import com.landaren.combo.common.ComboNetClient
import com.landaren.combo.common.ComboResponseCallback
import com.torvinor.module.ua.UAContext
import com.torvinor.module.ua.constants.UADomain
import com.torvinor.module.ua.data.UserAgreementInfoEntity

/**
 * The agreement server: the version check of the agreement for the module's app id and language.
 */
object UAServerApi {

    /** Asks whether the agreement differs from the version major.minimum that the device holds. */
    fun compareProtocolVersion(major: Long, minimum: Long, callback: ComboResponseCallback<UserAgreementInfoEntity>) {
        ComboNetClient.default().requestUrl(UADomain.compareUrl())
            .withRequestConfig { builder ->
                builder.queries(
                    "app_id" to UAContext.appId,
                    "language" to UAContext.language,
                    "major" to major.toString(),
                    "minimum" to minimum.toString()
                )
                ComboNetClient.fullCommonHeader(builder)
            }.enqueue(callback)
    }
}
