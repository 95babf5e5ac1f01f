package com.dalvivex.sdk.platform.module.pay

import com.dalvivex.sdk.platform.entity.AgeTicketEntity
import com.landaren.combo.common.BaseResponse
import com.landaren.combo.common.ComboNetClient
import com.landaren.combo.net.rxadapter.Result
import com.landaren.combo.net.rxadapter.RxJavaObservableAdapter
import rx.Observable

/** The pay server's calls. */
class PayModel {

    /**
     * The parental-consent ticket of the age-gate [payload]; the answer envelope whatever its
     * retcode, or the failure, as a [Result].
     */
    fun ageLoadTicket(payload: String): Observable<Result<BaseResponse<AgeTicketEntity>>> =
        Observable.defer {
            val call = ComboNetClient.default()
                .requestWithUrlId(URL_AGE_LOAD_TICKET)
                .withRequestConfig {
                    it.post(mapOf("payload" to payload))
                    ComboNetClient.fullCommonHeader(it)
                }
                .newCall(AgeTicketEntity::class.java)
            RxJavaObservableAdapter.adaptWithBaseResponse(call)
        }
            .map { Result.of(it) }
            .onErrorReturn { Result.error(it) }

    companion object {
        /** The URL id of the pay server's age-gate ticket. */
        const val URL_AGE_LOAD_TICKET = "ageLoadTicket"
    }
}
