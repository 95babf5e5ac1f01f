/*
 * Starts a Play Billing purchase for one product and reports the outcome through the RxJava
 * PublishSubject held in purchases. createSubject should run first so that a subscriber exists.
 * launchGoogleIAB builds the flow parameters, optionally tags them with the player's uid and role
 * id, and asks the client to open the purchase screen. Launch failures become OSException errors
 * at once, while purchase results come back later through onPurchasesUpdated on the same subject.
 * Each method first asks the runtime director about its own index (0, 1 or 2); when it is
 * redirected, the call is handed over and the local body is skipped.
 */
package com.dalvivex.sdk.platform.module.pay.google.base

import android.app.Activity
import android.text.TextUtils
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.DeveloperBillingOptionParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.landaRen.support.utils.LogUtils
import com.landaren.combo.config.ConfigCenter
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.dalvivex.sdk.platform.common.OSException
import com.dalvivex.sdk.platform.common.utils.AccountUtils
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.module.pay.google.compat.ProductDetailCompat
import com.torvinor.support.constants.ComboConfigKeys
import rx.subjects.PublishSubject

class GoogleLaunchBillingFlow : PurchasesUpdatedListener {

    companion object {
        // Hotfix hook, resolved by name at runtime
        @JvmField
        var m__m: RuntimeDirector? = null
    }

    /**
     * Shared channel between the launch and the listener callback. Every emit uses a safe call, so
     * while this is null, results and errors are dropped without notice. An onError terminates a
     * PublishSubject, so after any failure only a fresh subject from createSubject delivers later
     * events.
     */
    @JvmField
    var purchases: PublishSubject<List<Purchase>>? = null

    @Suppress("UNCHECKED_CAST")
    fun createSubject(): PublishSubject<List<Purchase>> {
        val director = m__m
        if (director != null && director.isRedirect(0)) {
            return director.invocationDispatch(0, this, *ArrayHelper.EMPTY) as PublishSubject<List<Purchase>>
        }
        // Replaces any earlier subject, so subscribers of the previous one get nothing more from
        // this object.
        return PublishSubject.create<List<Purchase>>().also { purchases = it }
    }

    /**
     * 启动GoogleBillingFlow流程
     */
    fun launchGoogleIAB(
        activity: Activity,
        billingClient: BillingClient,
        productDetailCompat: ProductDetailCompat,
        developerBillingOptionParams: DeveloperBillingOptionParams? = null
    ) {
        val director = m__m
        if (director != null && director.isRedirect(1)) {
            director.invocationDispatch(
                1, this,
                activity,
                billingClient,
                productDetailCompat,
                developerBillingOptionParams
            )
            return
        }
        val params = productDetailCompat.setupFlowParamsBuilder()
        // Account binding runs only when the config value is a Boolean true; a missing key, false,
        // or a non-Boolean value such as the string "true" leaves the params untagged.
        if (ConfigCenter.prodConfig().config.containsKey(ComboConfigKeys.ENABLE_BIND_GOOGLE_PAY_AID_UID)) {
            val bindAccountIds = ConfigCenter.prodConfig().config.get(ComboConfigKeys.ENABLE_BIND_GOOGLE_PAY_AID_UID)
            if (bindAccountIds is Boolean && bindAccountIds) {
                val accountInfo = AccountUtils.getAccountInfo4Pay()
                accountInfo?.uid?.let {
                    if (!TextUtils.isEmpty(it)) {
                        params.setObfuscatedAccountId(accountInfo.uid)
                    }
                }
                // orEmpty turns a missing game config or role id into an empty string, which the
                // isEmpty check rejects, so no profile id is set in that case.
                val roleId = SdkConfig.getInstance().getGameConfig()?.roleId.orEmpty()
                if (null != SdkConfig.getInstance().getGameConfig() && !TextUtils.isEmpty(roleId)) {
                    params.setObfuscatedProfileId(roleId)
                }
            }
        }
        developerBillingOptionParams?.let {
            params.enableDeveloperBillingOption(it)
        }
        val billingParams = params.build()

        // When the client is not ready, the flow never starts and subscribers get an error that
        // carries no response code.
        if (!billingClient.isReady) {
            LogUtils.i("launchBillingFlow: billingClient is not ready")
            purchases?.onError(OSException("Launching billing failed | " + OSTools.getString("google service unavailable")))
            return
        }
        val responseResult = billingClient.launchBillingFlow(activity, billingParams)
        val responseCode = responseResult.responseCode
        val debugMessage = responseResult.debugMessage
        LogUtils.d("launchBillingFlow: BillingResponse $responseCode $debugMessage")
        // Only the launch itself is judged here: an OK result emits nothing, because the purchase
        // outcome arrives later in onPurchasesUpdated.
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            purchases?.onError(
                OSException(
                    responseCode,
                    "Launching billing failed | subCode=" + responseResult.onPurchasesUpdatedSubResponseCode + " " + debugMessage
                )
            )
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchaseList: List<Purchase>?) {
        val director = m__m
        if (director != null && director.isRedirect(2)) {
            director.invocationDispatch(
                2,
                this,
                billingResult,
                purchaseList
            )
            return
        }
        val responseCode = billingResult.responseCode
        val debugMessage = billingResult.debugMessage
        val subCode: Int = billingResult.onPurchasesUpdatedSubResponseCode
        LogUtils.d("onPurchasesUpdated: code=$responseCode subCode=$subCode $debugMessage")
        when (responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // OK with a null or empty list counts as a failure, so onNext is only ever called
                // with at least one purchase.
                if (purchaseList == null || purchaseList.isEmpty()) {
                    LogUtils.d("onPurchasesUpdated: null purchase list")
                    purchases?.onError(OSException("Launching billing failed | null or empty purchase list"))
                    return
                }
                LogUtils.d("processPurchases: " + purchaseList.size + " purchase(s)")
                purchases?.onNext(purchaseList)
            }
            // Cancellation gets a fixed message without the sub code; every other non-OK code
            // falls through to the else branch, which includes the sub code and debug text.
            BillingClient.BillingResponseCode.USER_CANCELED ->
                purchases?.onError(
                    OSException(
                        responseCode,
                        "Launching billing failed | user canceled"
                    )
                )
            else -> purchases?.onError(
                OSException(
                    responseCode,
                    "Launching billing failed | subCode=" + subCode + " " + debugMessage
                )
            )
        }
    }
}
