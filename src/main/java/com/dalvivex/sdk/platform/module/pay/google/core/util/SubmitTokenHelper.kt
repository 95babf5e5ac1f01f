/*
 * Builds a POST body from account, role, region and store details, sends it to the "submitToken"
 * URL id with a per-call timeout, and maps the reply to an Observable that emits the intention_id.
 * Start, success and failure are reported through the caller's BusinessDataReportClient under the
 * given scene. Every failure path ends as a SubmitTokenException, so callers handle a single error
 * type. Nothing is kept between calls; each call builds its own request.
 */
package com.dalvivex.sdk.platform.module.pay.google.core.util

import com.torvinor.framework.utils.ComboLog
import com.torvinor.openapi.ComboApplication
import com.landaren.combo.common.ComboNetClient
import com.landaren.combo.info.SDKInfo
import com.landaren.combo.net.ICall
import com.landaren.combo.net.rxadapter.RxJavaObservableAdapter
import com.dalvivex.sdk.platform.common.utils.AccountUtils
import com.dalvivex.sdk.platform.common.utils.BusinessDataReportClient
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.entity.SubmitTokenReply
import com.dalvivex.sdk.platform.module.pay.google.core.SubmitTokenException
import rx.Observable
import java.util.concurrent.TimeUnit

/**
 * HELPER: SubmitTokenHelper
 * RESPONSIBILITY: Encapsulates the specific "/submitToken" API call logic.
 * Encapsulates the combo network call (requestWithUrlId + ICall + adapt).
 *
 * ## DESIGN NOTES
 * - This is an internal, stateless utility.
 */
internal object SubmitTokenHelper {

    const val TAG = "SubmitTokenHelper"

    /**
     * Submits a raw purchase token through the "/submitToken" API and emits the
     * returned intention_id. Any failure is reported and mapped to a [SubmitTokenException].
     */
    fun submit(
        reportClient: BusinessDataReportClient,
        scene: String,
        token: String,
        billingOption: String,
        goodsId: String?,
        storeCurrency: String,
        storeCountry: String?,
        timeoutSeconds: Long
    ): Observable<String> {

        // The account info may be null, and then both account and game_token are sent as empty
        // strings.
        val accountInfo = AccountUtils.getAccountInfo4Pay()
        val gameConfig = SdkConfig.getInstance().gameConfig

        // Null optional values become "", so every key is always present in the body; for example,
        // goodsId = null is sent as goods_id = "".
        val params = hashMapOf<String, Any>(
            "game" to SDKInfo.gameBiz(),
            "account" to (accountInfo?.uid ?: ""),
            "uid" to (gameConfig.roleId ?: ""),
            "raw_token" to token,
            "billing_option" to billingOption,
            "goods_id" to (goodsId ?: ""),
            "store_currency" to storeCurrency,
            "store_country" to (storeCountry ?: ""),
            "region" to (gameConfig.region ?: ""),
            "game_token" to (accountInfo?.token ?: ""),
            "package_name" to ComboApplication.getContext().packageName
        )
        // The log line lists most of the fields but leaves out raw_token and game_token.
        ComboLog.d(
            "$TAG: submitToken → game=${params["game"]}, uid=${params["uid"]}, " +
                "account=${params["account"]}, " +
                "billing_option=${params["billing_option"]}, " +
                "goods_id=${params["goods_id"]}, store_currency=${params["store_currency"]}, " +
                "store_country=${params["store_country"]}, region=${params["region"]}, " +
                "package_name=${params["package_name"]}"
        )

        // This report is made as soon as submit is called, before the returned Observable is
        // subscribed.
        reportClient.reportStarting(
            scene,
            "Calling SubmitToken API"
        )

        // The timeout is applied in seconds through the client config, so timeoutSeconds = 10
        // limits the call to 10 seconds.
        val call: ICall<SubmitTokenReply> = ComboNetClient.default()
            .requestWithUrlId("submitToken")
            .withClientConfig { it.callTimeout(timeoutSeconds, TimeUnit.SECONDS) }
            .withRequestConfig { it.post(params); ComboNetClient.fullCommonHeader(it) }
            .newCall(SubmitTokenReply::class.java)

        return RxJavaObservableAdapter.adapt(call)
            .flatMap { reply ->
                val intentionId = reply.intentionId
                // A reply with an empty intention_id counts as a failure even though the request
                // itself completed.
                if (intentionId.isNotEmpty()) {
                    ComboLog.d("$TAG: OK: submitToken succeeded, intention_id=$intentionId")
                    reportClient.reportSuccess(
                        scene,
                        "SubmitToken succeeded",
                        "intention_id=$intentionId"
                    )
                    Observable.just(intentionId)
                } else {
                    ComboLog.d("$TAG: FAILED: submitToken returned empty intention_id")
                    reportClient.reportFailure(
                        scene,
                        null,
                        "/submitToken returned empty intention_id"
                    )
                    // This is raised as a SubmitTokenException so that onErrorResumeNext below
                    // passes it on without reporting it a second time.
                    Observable.error(SubmitTokenException("SubmitToken returned empty intention_id"))
                }
            }
            .onErrorResumeNext { error ->
                // The empty intention_id failure above is already reported and wrapped.
                if (error is SubmitTokenException) return@onErrorResumeNext Observable.error(error)
                ComboLog.d("$TAG: FAILED: submitToken error: ${error.message}")
                // Any other error from the call or the adapter is reported once here, together
                // with the original throwable.
                reportClient.reportFailure(
                    scene,
                    error,
                    "/submitToken failed: "
                )
                // Only the message text of the original error is carried into the wrapped
                // exception.
                Observable.error(SubmitTokenException("SubmitToken failed: ${error.message}"))
            }
    }
}
