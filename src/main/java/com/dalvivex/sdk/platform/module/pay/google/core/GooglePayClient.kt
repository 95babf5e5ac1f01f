/*
 * Runs one purchase from start to result. startPayFlow resets the web-checkout flag, starts a
 * payment lifecycle id and wraps a single SKU query in a cached observable stored on a fresh
 * PayFlowState. It then builds one pipeline. That pipeline either runs Google Play Billing
 * directly or, when web checkout is enabled, queries the store country, calls listAppPayPlat and
 * dispatches on the returned pay_plats to a flow object. Errors on the external path pass through
 * handleExternalPaymentError, which may rebuild the BillingClient and fall back to GPB. The flow
 * classes call back into the internal helpers here for order params, createOrder,
 * onCreateOrderSuccess and handlePayFlowError, and those helpers read inherited fields such as
 * productId, amount and currency, which fixProductInfo overwrites from SKU details.
 */
package com.dalvivex.sdk.platform.module.pay.google.core

import android.app.Activity
import android.text.TextUtils
import com.android.billingclient.api.BillingClient
import com.torvinor.framework.utils.ComboLog
import com.torvinor.module.platform.TokenInvalidAction
import com.torvinor.support.base.Icon
import com.torvinor.support.constants.ComboConfigKeys
import com.torvinor.openapi.ComboApplication
import com.landaRen.support.http.APIException
import com.landaren.combo.MHYCombo
import com.landaren.combo.common.BaseResponse
import com.landaren.combo.common.ComboNetClient
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.dialog.OneButtonDialog
import com.landaren.combo.framework.ComboInternal
import com.landaren.combo.info.SDKInfo
import com.landaren.combo.interf.IAccountModuleInternal
import com.landaren.combo.net.Response
import com.landaren.combo.net.rxadapter.RxJavaObservableAdapter
import com.landaren.platform.utilities.LifecycleIdHelper
import com.dalvivex.sdk.platform.common.OSException
import com.dalvivex.sdk.platform.common.http.NoContextSubscriber
import com.dalvivex.sdk.platform.common.utils.AccountUtils
import com.dalvivex.sdk.platform.common.utils.BusinessDataReportClient
import com.dalvivex.sdk.platform.common.utils.CountryUtils
import com.dalvivex.sdk.platform.common.utils.GoogleOrderUtils
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.config.GameConfig
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.constants.PayPlat
import com.dalvivex.sdk.platform.entity.AccountEntity
import com.dalvivex.sdk.platform.entity.CreateOrderEntity
import com.dalvivex.sdk.platform.entity.GoogleOrder
import com.dalvivex.sdk.platform.entity.ListAppPayPlatReply
import com.dalvivex.sdk.platform.entity.PriceTier
import com.dalvivex.sdk.platform.module.other.passport.VerifyWebManager
import com.dalvivex.sdk.platform.module.pay.PayModel
import com.dalvivex.sdk.platform.module.pay.action.AbstractPayClient
import com.dalvivex.sdk.platform.module.pay.agegate.PaymentAgeValidator
import com.dalvivex.sdk.platform.module.pay.google.GoogleIABAgent
import com.dalvivex.sdk.platform.module.pay.google.base.GoogleQueryProductDetail
import com.dalvivex.sdk.platform.module.pay.google.compat.ProductDetailCompat
import com.dalvivex.sdk.platform.module.pay.google.core.util.CreateOrderResult
import com.dalvivex.sdk.platform.module.pay.google.core.util.ListAppPayPlatFailedException
import com.dalvivex.sdk.platform.module.pay.google.core.util.PayFlowOutcome
import com.dalvivex.sdk.platform.module.pay.google.core.util.PayFlowState
import com.dalvivex.sdk.platform.module.pay.google.core.util.PaymentBrowserLauncher
import com.dalvivex.sdk.platform.module.pay.google.core.util.PaymentFlowConfig
import com.dalvivex.sdk.platform.module.pay.google.core.util.PaymentLaunchMode
import com.dalvivex.sdk.platform.module.pay.webcheckout.JwtReloadResult
import com.dalvivex.sdk.platform.module.pay.webcheckout.WebCheckoutSession
import com.dalvivex.sdk.platform.module.pay.webcheckout.WebCheckoutSessionRegistry
import com.dalvivex.sdk.platform.module.pay.webcheckout.WebCheckoutTrackingData
import com.dalvivex.sdk.platform.module.pay.webcheckout.WebCheckoutUrlBuilder
import com.dalvivex.sdk.platform.module.pay.webcheckout.ui.WebCheckoutWebActivity
import com.dalvivex.sdk.platform.trace.MDKOSTracker
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import rx.Observable
import rx.Subscriber
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.subscriptions.Subscriptions

/**
 * Google Pay Client — 面向 TorvinorPay 层的入口类。
 *
 * 职责：
 * - 接收上层调用（startPayFlow）
 * - 管理 pay state（productId、orderId、amount 等）
 * - 查询 billing country
 * - 查询 SKU details
 * - 调用 listAppPayPlat 等后端 API
 * - 根据策略选择支付路径 → 通过 Observable 委托给对应的 flow
 * - 上报数据
 *
 * 业务流程由 GooglePlayBillingFlow、WebCheckoutFlow 等 flow 类处理。
 */
open class GooglePayClient : AbstractPayClient() {

    /**
     * Read only by getTrackPayType. It is set to true for ReadyToCheckoutPage and
     * ReadyToLaunchUserChoiceBilling outcomes, and cleared at the start of every startPayFlow and
     * when a web checkout session falls back to GPB.
     */
    @JvmField
    var isWebCheckoutFlow: Boolean = false

    /**
     * Gives the flow classes in this module access to the inherited dataReportClient; every read
     * returns the current dataReportClient, not a stored copy.
     */
    internal val reportClient: BusinessDataReportClient
        get() = dataReportClient

    init {
        // The value is passed to GoogleQueryProductDetail in querySkuDetail and stamped onto each
        // order entity in onCreateOrderSuccess.
        productType = "1"
    }

    /**
     * 启动支付流程。
     *
     * 根据 feature flag 通过 Observable 委托给对应的 flow。
     *
     * @param activity 当前 Activity
     * @param payModel Pay model（需要时创建订单）
     */
    override fun startPayFlow(activity: Activity, payModel: PayModel) {
        // 重置 WebCheckout 标志，确保每次支付都从干净状态开始
        isWebCheckoutFlow = false

        // 初始化支付 lifecycle ID
        LifecycleIdHelper.initPaymentLifecycleId(
            LifecycleIdHelper.AREA.OS,
            SDKInfo.deviceId()
        )
        // The productId logged here is the caller's value. amount, currency and productName keep
        // their caller-set values until fixProductInfo overwrites them once the SKU details
        // arrive.
        reportClient.reportStarting("PayStart",
            "Payment flow starting: productId=" + productId + ", webCheckout=" + PaymentFlowConfig.isWebCheckoutEnabled())

        // ── 共享初始化 ──
        val payAgent = GoogleIABAgent.INSTANCE
        // A new state per payment carries skuDetails, storeCountry and the listAppPayPlat reply
        // between steps and flow classes. Below, take(1) plus cache() makes the SKU query run
        // once, on first subscription, and later subscribers replay the same details. The doOnNext
        // fills state.skuDetails only at that point, so it stays null until something subscribes.
        val state = PayFlowState()
        // One GPB flow instance is shared by the direct path and every fallback path, so whichever
        // route ends in Google Play Billing uses the same object.
        val gpbFlow = GooglePlayBillingFlow(this)

        // 查询 SKU details — 状态感知的 cached observable。
        state.skuDetailsObservable = querySkuDetail(payAgent)
            .take(1)
            .doOnNext { details ->
                state.skuDetails = details
            }
            .cache()

        // ── 统一路径选择 ──
        val pipeline: Observable<PayFlowOutcome> =
            if (PaymentFlowConfig.isWebCheckoutEnabled()) {
                // Most errors inside this path become a GPB fallback, so it can still finish with
                // GooglePlayBillingFinished.
                dispatchExternalPaymentFlow(activity, payModel, payAgent, state, gpbFlow)
            } else {
                // With web checkout off, the client goes straight to GPB, first rebuilding the
                // BillingClient if the agent is not already in the GPB program.
                fallbackToGpb(activity, payModel, payAgent, state, gpbFlow)
            }

        // ── 订阅并处理结果 ──
        pipeline.take(1)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : NoContextSubscriber<PayFlowOutcome>() {
                // Runs on the main thread because of observeOn, and only for the first outcome
                // because of take(1); each outcome kind decides whether the activity closes now or
                // stays open for a page or browser.
                override fun call(outcome: PayFlowOutcome) {
                    when (outcome) {
                        is PayFlowOutcome.GooglePlayBillingFinished -> {
                            // GPB 路径：上报 PayEnd 并回调成功
                            reportClient.reportSuccess(
                                "PayEnd",
                                "Payment completed via GPB",
                                "orderNo=" + outcome.orderNo
                            )
                            // The activity is finished before the success callback fires, and
                            // orderNo is the value the GPB flow emitted.
                            activity.finish()
                            onSuccess(outcome.orderNo)
                        }

                        is PayFlowOutcome.ReadyToCheckoutPage -> {
                            // WebCheckout 路径：记录标识（影响 trackPayType）并打开收银页
                            isWebCheckoutFlow = true
                            // PayEnd is reported as soon as the page is dispatched, and no
                            // onSuccess or onCancel fires here. The result for this path is
                            // delivered later through the WebCheckoutPaySession callbacks tied to
                            // sessionId.
                            reportClient.reportSuccess(
                                "PayEnd",
                                "Payment dispatched to WebCheckout",
                                "sessionId=" + outcome.sessionId
                            )

                            // The URL is built from the params carried in the outcome. The
                            // sessionId passed with it is the key that
                            // WebCheckoutSessionRegistry.remove uses in
                            // WebCheckoutPaySession.release.
                            val finalUrl = WebCheckoutUrlBuilder.buildUrl(outcome.checkoutPageParams)
                            WebCheckoutWebActivity.start(
                                activity,
                                finalUrl,
                                outcome.sessionId
                            )
                        }

                        is PayFlowOutcome.ReadyToLaunchExternalOffer -> {
                            // isWebCheckoutFlow is not set on this branch, so getTrackPayType
                            // keeps returning 2 for external offers.
                            reportClient.reportSuccess(
                                "PayEnd",
                                "Payment dispatched to External Offers browser"
                            )
                            // The first lambda runs after a successful launch and the second on a
                            // launch failure, which goes through the same error handling as
                            // pipeline errors.
                            ExternalOfferFlow(this@GooglePayClient).launchInBrowser(
                                activity,
                                outcome.topUpCenterUrl,
                                {
                                    activity.finish()
                                    // A launched offer is reported as a cancel with a
                                    // pending-payment message, not as a success, because the
                                    // client does not see the payment finish.
                                    this@GooglePayClient.onCancel("launched external offer, pending payment", false)
                                },
                                { e: Throwable -> handlePayFlowError(activity, e) }
                            )
                        }

                        is PayFlowOutcome.ReadyToLaunchUserChoiceBilling -> {
                            // The flag is set before the empty-URL check, so even the cancel below
                            // happens with getTrackPayType returning 18.
                            isWebCheckoutFlow = true
                            reportClient.reportSuccess(
                                "PayEnd",
                                "Payment dispatched to User Choice Billing browser"
                            )
                            // An empty cashier URL closes the activity and cancels instead of
                            // launching. return only leaves this call and stops nothing upstream.
                            if (outcome.cashierUrl.isEmpty()) {
                                activity.finish()
                                onCancel("User Choice Billing selected but URL is empty")
                                return
                            }
                            // launchUserChoiceBillingCashier picks an in-app tab or an external
                            // browser from outcome.displayMode.
                            launchUserChoiceBillingCashier(activity, outcome)
                        }

                        is PayFlowOutcome.ReadyToLaunchExternalPayments -> {
                            // Unlike the other browser branches, this one reports no PayEnd here
                            // and leaves isWebCheckoutFlow false.
                            if (outcome.topUpCenterUrl.isEmpty()) {
                                activity.finish()
                                onCancel("External Payments selected but URL is empty")
                                return
                            }
                            launchExternalPaymentsBrowser(activity, outcome)
                        }
                    }
                }

                // Receives every pipeline error, including those rethrown by
                // handleExternalPaymentError, so cancellations and failures all end in
                // handlePayFlowError.
                override fun handleOnError(throwable: Throwable) {
                    handlePayFlowError(activity, throwable)
                }
            })
    }

    // ── Pipeline 装配 ─────────────────────────────────────────────────────

    /**
     * WebCheckout 开关打开时的外部支付路径。
     * 流程：查询 storeCountry → listAppPayPlat → 根据 pay_plats 分发。
     */
    private fun dispatchExternalPaymentFlow(
        activity: Activity,
        payModel: PayModel,
        payAgent: GoogleIABAgent,
        state: PayFlowState,
        gpbFlow: GooglePlayBillingFlow
    ): Observable<PayFlowOutcome> {
        // Logs the agent's targetProgram and readyProgram, which decide later whether
        // fallbackToGpb must rebuild the BillingClient.
        ComboLog.d(
            "[ExternalPayFlow] === FLOW START === productId=" + productId
                    + ", priceTier=" + priceTier
                    + ", targetProgram=" + payAgent.targetProgram
                    + ", readyProgram=" + payAgent.readyProgram
        )
        // The token is read once for the whole flow. If it is null, listAppPayPlat falls back to
        // its own fresh read of the account token.
        val accountEntity: AccountEntity? = AccountUtils.getAccountInfo4Pay()
        val gameToken = accountEntity?.getToken()

        // Step A：查询 storeCountry。
        reportClient.reportStarting("GetBillingConfig", "Querying billing country")
        ComboLog.d("[ExternalPayFlow] Step 1: getBillingConfigAsync \u2192 querying store country...")
        // Only the first country is used. A query error becomes "" instead of failing, so
        // listAppPayPlat still runs with an empty store_country.
        return payAgent.queryBillingCountry()
            .take(1)
            .map { storeCountry ->
                ComboLog.d("[ExternalPayFlow] Step 1: storeCountry=" + storeCountry)
                storeCountry
            }
            .onErrorResumeNext { error ->
                ComboLog.d("[ExternalPayFlow] Step 1 FAILED: getBillingConfigAsync error: " + error.message)
                // getBillingConfigAsync 失败也继续，使用空 storeCountry 发 listAppPayPlat
                reportClient.reportFailure("GetBillingConfig", error, "getBillingConfigAsync failed: ")
                Observable.just("")
            }
            // Step B：记录 storeCountry，并等待 SKU details 取得 storeCurrency
            .flatMap { storeCountry ->
                state.storeCountry = storeCountry
                // This subscription may be what starts the SKU query. A SKU failure reaches
                // handleExternalPaymentError unwrapped, so it does not take the listAppPayPlat GPB
                // fallback branch. A null currency code becomes "".
                state.skuDetailsObservable
                    .map { details -> Pair(storeCountry, details.priceCurrencyCode ?: "") }
            }
            .observeOn(AndroidSchedulers.mainThread())
            // Step C：listAppPayPlat(storeCurrency)
            .flatMap { pair ->
                val storeCountry = pair.first
                // The pair carries the country from step A and the currency from the SKU details
                // into the request.
                val storeCurrency = pair.second
                ComboLog.d("[ExternalPayFlow] Step 2: listAppPayPlat \u2192 storeCountry=" + storeCountry + ", storeCurrency=" + storeCurrency)
                // Only listAppPayPlat errors are wrapped in ListAppPayPlatFailedException, and
                // that wrapper is what sends handleExternalPaymentError into fallbackToGpb. The
                // timeout comes from PaymentFlowConfig.
                listAppPayPlat(storeCurrency, storeCountry, gameToken, PaymentFlowConfig.getTimeoutSeconds().toLong())
                    .onErrorResumeNext { e -> Observable.error(ListAppPayPlatFailedException(e)) }
            }
            // Step D：根据 pay_plats 分发
            .flatMap<PayFlowOutcome> { reply ->
                state.listAppPayPlatReply = reply
                // The reply is stored on the state before dispatch so the flow classes can read
                // it.
                dispatchOnPayPlats(activity, payModel, payAgent, state, gpbFlow, reply)
            }
            // 出错时交给 handleExternalPaymentError 统一处理
            .onErrorResumeNext { error ->
                handleExternalPaymentError(
                    activity, payModel, payAgent, state, gpbFlow, error
                )
            }
    }

    internal fun dispatchOnPayPlats(
        activity: Activity,
        payModel: PayModel,
        payAgent: GoogleIABAgent,
        state: PayFlowState,
        gpbFlow: GooglePlayBillingFlow,
        reply: ListAppPayPlatReply
    ): Observable<PayFlowOutcome> {
        // Dispatch is chosen by count first, then by name. Zero plats end in an error, two or more
        // go to WebCheckout, and exactly one is matched against the known display names.
        val payPlats = reply.payPlats
        val skuDetails = state.skuDetails
        // state.skuDetails was filled by the cached SKU observable's doOnNext. A null code is
        // still possible, and it is turned into "" when put into the map.
        val storeCurrency = if (skuDetails != null) skuDetails.priceCurrencyCode else ""
        val displayNames = payPlats.map { it.name }
        // One tracking map serves whichever branch fires, and each branch passes a different
        // second argument to trackListAppPayPlat. For example, plats named A and B give
        // available_pay_plat as the string ["A","B"].
        val listPayPlatTrackData = HashMap<String, Any>()
        listPayPlatTrackData.put("goods_id", productId ?: "")
        listPayPlatTrackData.put("currency", currency ?: "")
        listPayPlatTrackData.put("amount", amount.toString())
        listPayPlatTrackData.put("store_country", state.storeCountry ?: "")
        listPayPlatTrackData.put("store_currency", storeCurrency ?: "")
        listPayPlatTrackData.put("available_pay_plat", JSONArray(displayNames).toString())

        ComboLog.d("[ExternalPayFlow] Step 4: Dispatch \u2192 platCount=" + payPlats.size
            + ", plats=[" + payPlats.joinToString { it.name } + "]")
        return when {
            // An empty list is raised as ListAppPayPlatFailedException so that, inside
            // dispatchExternalPaymentFlow, it takes the same GPB fallback as a failed API call.
            payPlats.isEmpty() -> {
                // pay_plats 为空 → 以 ListAppPayPlatFailedException 报错，由错误处理回退 GPB
                ComboLog.d("[ExternalPayFlow] Step 4 DISPATCH: pay_plats is EMPTY \u2192 fallback GPB")
                MDKOSTracker.trackListAppPayPlat(1, 2, listPayPlatTrackData)
                reportClient.reportFailure("ExternalPaymentDispatch", null, "Dispatch failed: pay_plats is empty")
                Observable.error<PayFlowOutcome>(ListAppPayPlatFailedException(RuntimeException("pay_plats is empty")))
            }

            // Names are not checked here. Three plats go to the cashier page even if one of them
            // is Google Play.
            payPlats.size >= 2 -> {
                // 多于 1 个 → 收银台（WebCheckout）
                ComboLog.d("[ExternalPayFlow] Step 4 DISPATCH: >=2 plats \u2192 WebCheckout (Cashier)")
                MDKOSTracker.trackListAppPayPlat(1, 11, listPayPlatTrackData)
                reportClient.reportSuccess("ExternalPaymentDispatch", "Dispatch \u2192 WebCheckout (multi-plat)", "platCount=" + payPlats.size)
                WebCheckoutFlow(this@GooglePayClient).execute(activity, payModel, state, reply)
            }

            else -> {
                // The single name is compared without regard to case against each known display
                // name in turn, and the first match wins.
                val displayName = payPlats[0].name
                ComboLog.d("[ExternalPayFlow] Step 4 DISPATCH: single plat='" + displayName + "'")
                when {
                    displayName.equals(PayPlat.GoogleExternalOffers.getDisplayName(), ignoreCase = true) -> {
                        ComboLog.d("[ExternalPayFlow] Step 4 DISPATCH: \u2192 External Offers flow (EU)")
                        MDKOSTracker.trackListAppPayPlat(1, 12, listPayPlatTrackData)
                        reportClient.reportSuccess("ExternalPaymentDispatch", "Dispatch \u2192 External Offers", "plat=" + displayName)
                        ExternalOfferFlow(this@GooglePayClient).execute(activity, state)
                    }

                    displayName.equals(PayPlat.GoogleUserChoiceBilling.getDisplayName(), ignoreCase = true) -> {
                        ComboLog.d("[ExternalPayFlow] Step 4 DISPATCH: \u2192 User Choice Billing flow (US)")
                        MDKOSTracker.trackListAppPayPlat(1, 13, listPayPlatTrackData)
                        reportClient.reportSuccess("ExternalPaymentDispatch", "Dispatch \u2192 User Choice Billing (US)", "plat=" + displayName)
                        UserChoiceBillingFlow(this@GooglePayClient).execute(activity, payModel, payAgent, state)
                    }

                    displayName.equals(PayPlat.GoogleExternalPayments.getDisplayName(), ignoreCase = true) -> {
                        ComboLog.d("[ExternalPayFlow] Step 4 DISPATCH: \u2192 External Payments flow (JP)")
                        MDKOSTracker.trackListAppPayPlat(1, 14, listPayPlatTrackData)
                        reportClient.reportSuccess("ExternalPaymentDispatch", "Dispatch \u2192 External Payments (JP)", "plat=" + displayName)
                        ExternalPaymentsFlow(this@GooglePayClient).execute(activity, payModel, payAgent, state)
                    }

                    // A lone Google Play plat goes through fallbackToGpb, which rebuilds the
                    // BillingClient first when the agent's readyProgram is not GPB.
                    displayName.equals(PayPlat.GooglePlay.getDisplayName(), ignoreCase = true) -> {
                        MDKOSTracker.trackListAppPayPlat(1, 10, listPayPlatTrackData)
                        reportClient.reportSuccess(
                            "ExternalPaymentDispatch",
                            "Dispatch → GPB (single googleplay plat)",
                            "plat=" + displayName
                        )
                        fallbackToGpb(activity, payModel, payAgent, state, gpbFlow)
                    }

                    else -> {
                        // 单个 plat 为非 GooglePlay / 非 external_* → 走收银台页面（WebCheckout）
                        MDKOSTracker.trackListAppPayPlat(1, 11, listPayPlatTrackData)
                        // Any unrecognised single plat is sent to the cashier page and tracked
                        // with the same code as the multi-plat branch.
                        reportClient.reportSuccess(
                            "ExternalPaymentDispatch",
                            "Dispatch → WebCheckout (single cashier plat)",
                            "plat=" + displayName
                        )
                        WebCheckoutFlow(this@GooglePayClient).execute(activity, payModel, state, reply)
                    }
                }
            }
        }
    }

    // ── GPB 兜底 ───────────────────────────────────────────────────────────
    /**
     * 走 GPB。若当前 [GoogleIABAgent.readyProgram] 不是 [GoogleIABAgent.BillingProgram.GPB]，
     * 先 rebuild 为标准 GPB 再执行。
     */
    private fun fallbackToGpb(
        activity: Activity,
        payModel: PayModel,
        payAgent: GoogleIABAgent,
        state: PayFlowState,
        gpbFlow: GooglePlayBillingFlow
    ): Observable<PayFlowOutcome> {
        // Each order number from the GPB flow is wrapped as GooglePlayBillingFinished so every
        // path emits the same outcome type.
        val gpbPipeline = gpbFlow.execute(activity, payModel, payAgent, state)
            .map<PayFlowOutcome> { orderNo ->
                PayFlowOutcome.GooglePlayBillingFinished(orderNo)
            }
        // If the agent is already on GPB, the pipeline is returned as is. Otherwise the GPB
        // pipeline is subscribed only after the rebuild emits a client, and that client value is
        // ignored.
        if (payAgent.readyProgram == GoogleIABAgent.BillingProgram.GPB) {
            return gpbPipeline
        }
        return rebuildToStandardGpb(payAgent)
            .flatMap { gpbPipeline }
    }

    /**
     * 将 displayMode 映射到对应的 [PaymentLaunchMode]。
     * "in_app_browser" → [PaymentLaunchMode.CUSTOM_TAB]；null 或其它值 → [PaymentLaunchMode.EXTERNAL_BROWSER]。
     */
    private fun resolveUserChoiceBillingLaunchMode(displayMode: String?): PaymentLaunchMode {
        // Lowercasing lets "IN_APP_BROWSER" match too. A null displayMode stays null and selects
        // the external browser.
        val mode = displayMode?.lowercase()
        return if (mode == "in_app_browser") PaymentLaunchMode.CUSTOM_TAB
        else PaymentLaunchMode.EXTERNAL_BROWSER
    }

    /**
     * After a successful launch, onCancel fires before the activity closes, which is the opposite
     * order from the other launch branches.
     */
    private fun launchUserChoiceBillingCashier(
        activity: Activity, outcome: PayFlowOutcome.ReadyToLaunchUserChoiceBilling
    ) {
        // 收银台拉起后视为待支付：回调取消并关闭页面；拉起失败走统一错误处理
        PaymentBrowserLauncher.launch(
            activity,
            outcome.cashierUrl,
            resolveUserChoiceBillingLaunchMode(outcome.displayMode),
            reportClient,
            "UserChoiceBillingLaunchBrowser",
            {
                onCancel("launched cashier, pending payment", false)
                activity.finish()
            },
            { e: Throwable -> handlePayFlowError(activity, e) }
        )
    }

    /**
     * The display mode is fixed to the external browser, whatever the outcome carries.
     */
    private fun launchExternalPaymentsBrowser(
        activity: Activity,
        outcome: PayFlowOutcome.ReadyToLaunchExternalPayments
    ) {
        // 充值中心拉起后交由前端处理，客户端不上报 pay-end，仅回调取消并关闭页面
        val mode = PaymentLaunchMode.EXTERNAL_BROWSER
        ComboLog.d(
            "[ExternalPayments] launching Top-Up Center browser (mode=" + mode +
                    ") → handing off to FE (pending), no client pay-end"
        )
        PaymentBrowserLauncher.launch(
            activity,
            outcome.topUpCenterUrl,
            mode,
            reportClient,
            "ExternalPaymentsLaunchBrowser",
            {
                onCancel("launched top-up center, pending payment", false)
                activity.finish()
            },
            { e: Throwable -> handlePayFlowError(activity, e) }
        )
    }

    /**
     * Error types are checked in order and the first match wins. User cancels, submitToken
     * failures and other external errors are rethrown. listAppPayPlat failures, and codes that a
     * flow's shouldFallbackToGpb accepts, switch to GPB. Service disconnects rebuild the
     * BillingClient and then rethrow the same error.
     */
    private fun handleExternalPaymentError(
        activity: Activity,
        payModel: PayModel,
        payAgent: GoogleIABAgent,
        state: PayFlowState,
        gpbFlow: GooglePlayBillingFlow,
        t: Throwable
    ): Observable<PayFlowOutcome> {
        ComboLog.d("[ExternalPayFlow] ERROR HANDLER: " + t.javaClass.simpleName + ": " + t.message)
        // This is rethrown rather than falling back, and handlePayFlowError later turns it into a
        // cancel callback.
        if (t is ExternalOfferUserCanceledException) {
            ComboLog.d("[ExternalPayFlow] ERROR: user canceled disclosure dialog \u2192 stopping flow (no GPB fallback)")
            reportClient.reportFailure("ExternalPaymentError", t, "user canceled disclosure dialog: ")
            return Observable.error(t)
        } else if (t is ListAppPayPlatFailedException) {
            // This branch uses fallbackToGpb, which skips the rebuild when the agent is already in
            // GPB mode.
            ComboLog.d("ListAppPayPlat failed, fallback to GPB: " + (t.cause?.message ?: t.message))
            reportClient.reportFailure("ExternalPaymentFallbackGpb", t, "listAppPayPlat failed, fallback GPB: ")
            return fallbackToGpb(activity, payModel, payAgent, state, gpbFlow)
        } else if (t is ExternalOfferException && ExternalOfferFlow.shouldFallbackToGpb(t)) {
            // The offer fallback always rebuilds, because the agent was set up for the external
            // program. shouldFallbackToGpb is checked before isServiceDisconnected, so a code that
            // satisfies both falls back.
            ComboLog.d("[ExternalPayFlow] ERROR: ExternalOffer failed (code=" + t.responseCode + "), falling back to GPB")
            reportClient.reportFailure(
                "ExternalPaymentFallbackGpb", t,
                "ExternalOffer failed (code=" + t.responseCode + "), fallback GPB: "
            )
            return rebuildToStandardGpb(payAgent)
                .flatMap { gpbFlow.execute(activity, payModel, payAgent, state) }
                .map<PayFlowOutcome> { orderNo -> PayFlowOutcome.GooglePlayBillingFinished(orderNo) }
        } else if (t is ExternalOfferException
            && ExternalOfferFlow.isServiceDisconnected(t)
        ) {
            // The rebuild resets the agent for a later attempt, but this payment still fails with
            // the original error after the rebuild emits.
            ComboLog.d("External Offers: SERVICE_DISCONNECTED, restarting BillingClient")
            reportClient.reportFailure(
                "ExternalPaymentError", t,
                "ExternalOffer SERVICE_DISCONNECTED (code=" + t.responseCode + "), restarting BillingClient: "
            )
            return rebuildToStandardGpb(payAgent)
                .flatMap<PayFlowOutcome> { Observable.error<PayFlowOutcome>(t) }
        } else if (t is ExternalOfferException) {
            // Any other ExternalOfferException is reported and rethrown with no rebuild.
            ComboLog.d("External Offers error (code=" + t.responseCode + "): " + t.message)
            reportClient.reportFailure("ExternalPaymentError", t, "ExternalOffer error (code=" + t.responseCode + "): ")
            return Observable.error(t)
        } else if (t is ExternalPaymentsException && ExternalPaymentsFlow.shouldFallbackToGpb(t)) {
            // Same rule as for external offers: an always-rebuild GPB fallback, checked before the
            // service-disconnect branch.
            ComboLog.d("[ExternalPayFlow] ERROR: ExternalPayments failed (code=" + t.responseCode + "), falling back to GPB")
            reportClient.reportFailure(
                "ExternalPaymentFallbackGpb", t,
                "ExternalPayments failed (code=" + t.responseCode + "), fallback GPB: "
            )
            return rebuildToStandardGpb(payAgent)
                .flatMap { gpbFlow.execute(activity, payModel, payAgent, state) }
                .map<PayFlowOutcome> { orderNo -> PayFlowOutcome.GooglePlayBillingFinished(orderNo) }
        } else if (t is ExternalPaymentsException && ExternalPaymentsFlow.isServiceDisconnected(t)) {
            // Rebuild first, then rethrow the same error, as for external offers.
            ComboLog.d("External Payments: SERVICE_DISCONNECTED, restarting BillingClient")
            reportClient.reportFailure(
                "ExternalPaymentError", t,
                "ExternalPayments SERVICE_DISCONNECTED (code=" + t.responseCode + "), restarting BillingClient: "
            )
            return rebuildToStandardGpb(payAgent)
                .flatMap<PayFlowOutcome> { Observable.error<PayFlowOutcome>(t) }
        } else if (t is ExternalPaymentsException) {
            ComboLog.d("External Payments error (code=" + t.responseCode + "): " + t.message)
            reportClient.reportFailure("ExternalPaymentError", t, "ExternalPayments error (code=" + t.responseCode + "): ")
            return Observable.error(t)
        } else if (t is SubmitTokenException) {
            // submitToken failures from either external flow stop the payment without any
            // fallback.
            ComboLog.d("submitToken failed (External Payments / Offers): " + t.message)
            reportClient.reportFailure("ExternalPaymentError", t, "submitToken failed: ")
            return Observable.error(t)
        } else if (t is OSException && t.getCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // 用户取消 billing 弹窗 → 停止流程，不回退 GPB
            ComboLog.d("[ExternalPayFlow] user canceled billing sheet → stopping flow (no GPB fallback)")
            // A cancelled billing sheet is reported under its own message but is still rethrown,
            // with no GPB fallback.
            reportClient.reportFailure("ExternalPaymentError", t, "user canceled billing sheet: ")
            return Observable.error(t)
        }
        // Everything not matched above, including SKU query failures, is reported as unexpected
        // and rethrown unchanged.
        reportClient.reportFailure("ExternalPaymentError", t, "Unexpected error: ")
        return Observable.error(t)
    }

    /**
     * 把 [payAgent] rebuild 成标准 GPB 模式，完成后发射 BillingClient。
     */
    private fun rebuildToStandardGpb(payAgent: GoogleIABAgent): Observable<BillingClient> {
        // The log and report below run when this method is called, not when the observable is
        // subscribed.
        ComboLog.d("[ExternalPayFlow] BillingClient REBUILD START \u2192 target=STANDARD_GPB")
        reportClient.reportStarting("BillingClientRebuild", "Rebuilding BillingClient to standard GPB")
        // The observable is cold, so each subscription starts a new rebuild. It emits the rebuilt
        // client once and then completes.
        return Observable.create<BillingClient> { subscriber ->
            payAgent.rebuildForStandardGpb { billingClient ->
                ComboLog.d("[ExternalPayFlow] BillingClient REBUILD SUCCESS")
                reportClient.reportSuccess("BillingClientRebuild", "BillingClient rebuilt")
                subscriber.onNext(billingClient)
                subscriber.onCompleted()
            }
        }
    }

    // ── 共享辅助方法（供 flow 类使用）───────────────────────────────────────

    /**
     * 获取 Google Pay 追踪支付类型 — 根据 WebCheckout 标志返回 18/2。
     */
    override fun getTrackPayType(): Int {
        // The result depends only on isWebCheckoutFlow as it is at the moment of the call.
        return if (isWebCheckoutFlow) 18 else 2
    }

    /**
     * 构建 GPB 标准流程的下单参数。
     */
    internal open fun getOrderParams(payModel: PayModel): Map<String, Any> {
        // A null country becomes "CHN" and a null currency becomes "". No price tier or lifecycle
        // id is sent.
        val country = CountryUtils.getCountry()
        return buildOrderParams(
            payModel,
            country ?: "CHN",
            PayPlat.GooglePlay.getDisplayName(),
            currency ?: "",
            amount,
            null,
            null
        )
    }

    /**
     * 构建 GPB 标准流程的下单参数，含 pay_lifecycle_id。
     */
    internal fun getOrderParamsForGpbPreOrder(payModel: PayModel): Map<String, Any> {
        // Identical to getOrderParams except that it adds the current payment lifecycle id.
        val country = CountryUtils.getCountry()
        return buildOrderParams(
            payModel,
            country ?: "CHN",
            PayPlat.GooglePlay.getDisplayName(),
            currency ?: "",
            amount,
            null,
            LifecycleIdHelper.getPaymentLifecycleId()
        )
    }

    /**
     * 构建 WebCheckout 下单参数。
     */
    internal fun getOrderParamsForWebCheckout(
        payModel: PayModel,
        ctx: WebCheckoutUrlBuilder.CheckoutPageContext
    ): Map<String, Any> {
        // Country, plat and currency come from the chosen tier. The price is parsed as an Int, so
        // a string like "4.99" gives 0. The priceTier slot takes the client's own priceTier field.
        return buildOrderParams(
            payModel,
            ctx.chosenPriceTier.country,
            ctx.chosenPlat.name,
            ctx.chosenPriceTier.currency,
            ctx.chosenPriceTier.price.toIntOrNull() ?: 0,
            priceTier,
            LifecycleIdHelper.getPaymentLifecycleId()
        )
    }

    /**
     * 构建 User Choice Billing 下单参数。
     *
     * [externalTransactionToken] 非空时附加 `external_token_payload`。
     */
    internal fun getOrderParamsForUserChoiceBilling(
        payModel: PayModel,
        payPlat: PayPlat,
        priceTier: PriceTier,
        externalTransactionToken: String? = null,
        storeCountry: String? = null
    ): Map<String, Any> {
        // The priceTier parameter supplies country, currency and price, while this.priceTier, the
        // client field, fills the priceTier slot.
        val baseParams = buildOrderParams(
            payModel,
            priceTier.country,
            payPlat.getDisplayName(),
            priceTier.currency,
            priceTier.price.toIntOrNull() ?: 0,
            this.priceTier,
            LifecycleIdHelper.getPaymentLifecycleId()
        )
        // With a null or empty token, the base params are returned unchanged.
        if (externalTransactionToken.isNullOrEmpty()) {
            return baseParams
        }
        // toMutableMap builds a new map, so the map returned by getCreateOrderParams is not
        // changed when external_token_payload is added.
        return baseParams.toMutableMap().apply {
            put(
                "external_token_payload",
                hashMapOf<String, Any>(
                    "raw_token" to externalTransactionToken,
                    "billing_option" to PayPlat.GoogleUserChoiceBilling.getDisplayName(),
                    "store_country" to (storeCountry ?: ""),
                    "package_name" to ComboApplication.getContext().packageName
                )
            )
        }
    }

    /**
     * 构建下单参数的公共方法（DRY）。
     */
    private fun buildOrderParams(
        payModel: PayModel,
        country: String?,
        payPlat: String?,
        currency: String?,
        amount: Int,
        priceTier: String?,
        lifecycleId: String?
    ): Map<String, Any> {
        // The client's order fields (orderId, productId, productName, notifyUrl and others) are
        // read at call time, and the fourth argument is always "".
        return payModel.getCreateOrderParams(
            country,
            orderId,
            payPlat,
            "",
            currency,
            amount,
            productId,
            productName,
            notifyUrl,
            goodsPlat,
            bizMeta,
            expend,
            priceTier = priceTier,
            lifecycleId = lifecycleId
        )
    }

    /**
     * 查询 SKU details — 包含无 product 或查询失败的逻辑。
     */
    internal fun querySkuDetail(agent: GoogleIABAgent): Observable<ProductDetailCompat> {
        // The query is cold and starts on subscription. The result subscriber is attached before
        // queryProductDetails is called, and callers apply take(1) to its single emission.
        return Observable.create<ProductDetailCompat> { subscriber ->
            val queryProductDetail = GoogleQueryProductDetail(productId, productType)
            queryProductDetail.getSkuWithSkuDetails().subscribe(getSkuDetailSubscriber(subscriber))
            reportClient.reportStarting(
                "PayQuerySkuDetails", "Querying SKU details for productId=" + productId
            )
            agent.queryProductDetails(queryProductDetail)
        }
    }

    /**
     * The map is scanned for the key equal to productId, using TextUtils.equals so null keys are
     * allowed. The first match updates client fields and is emitted. If nothing matches, the
     * subscriber gets an OSException built from a localized message.
     */
    private fun getSkuDetailSubscriber(subscriber: Subscriber<in ProductDetailCompat>): NoContextSubscriber<Map<String, ProductDetailCompat>> {
        return object : NoContextSubscriber<Map<String, ProductDetailCompat>>() {
            override fun call(skuDetailMap: Map<String, ProductDetailCompat>) {
                for (entry in skuDetailMap.entries) {
                    if (TextUtils.equals(entry.key, productId)) {
                        // Runs before the emission, so by the time a downstream stage sees the
                        // details, amount, currency and productName already hold the Play values.
                        fixProductInfo(entry.value)
                        addBaseReportData()
                        reportClient.reportSuccess(
                            "PayQuerySkuDetails",
                            "Querying skuDetails succeed",
                            entry.value.toString()
                        )
                        subscriber.onNext(entry.value)
                        return
                    }
                }
                val message = OSTools.getString("cant_query_product_Info")
                val e: Throwable = OSException(message)
                reportClient.reportFailure(
                    "PayQuerySkuDetails",
                    e,
                    "Querying skuDetails failed | not find  product with the same productId"
                )
                subscriber.onError(e)
            }

            /**
             * Query errors are reported and passed through unchanged to the downstream subscriber.
             */
            override fun onError(throwable: Throwable) {
                super.onError(throwable)
                reportClient.reportFailure("PayQuerySkuDetails", throwable, "Querying skuDetails failed |")
                subscriber.onError(throwable)
            }
        }
    }

    /**
     * Overwrites the caller's amount, name, description and currency with Play's values. The
     * amount is converted with toInt.
     */
    private fun fixProductInfo(skuDetails: ProductDetailCompat) {
        amount = GoogleOrderUtils.getRealAmount(skuDetails).toInt()
        productName = skuDetails.title
        productDesc = skuDetails.description
        currency = skuDetails.priceCurrencyCode
    }

    /**
     * 调用 listAppPayPlat API。
     *
     * @param storeCurrency store_currency；当前调用方传入 Google Play 返回的 price currency。
     * @param storeCountry store_country；来自 [GoogleIABAgent.queryBillingCountry]
     * @param gameToken 传 null 则使用 [AccountUtils.getAccountInfo4Pay] 的 token
     * @param timeoutSeconds 非空时设置请求超时
     */
    internal fun listAppPayPlat(
        storeCurrency: String,
        storeCountry: String? = null,
        gameToken: String? = null,
        timeoutSeconds: Long? = null
    ): Observable<ListAppPayPlatReply> {
        ComboLog.d("[ExternalPayFlow] listAppPayPlat API call starting")
        val accountEntity: AccountEntity? = AccountUtils.getAccountInfo4Pay()
        val gameConfig: GameConfig = SdkConfig.getInstance().getGameConfig()

        // The tracking call fires before the request is built, so it is recorded even when the
        // request later fails.
        val listPayPlatTrackData = HashMap<String, Any>()
        listPayPlatTrackData.put("goods_id", productId ?: "")
        listPayPlatTrackData.put("currency", currency ?: "")
        listPayPlatTrackData.put("amount", amount.toString())
        listPayPlatTrackData.put("store_country", storeCountry ?: "")
        listPayPlatTrackData.put("store_currency", storeCurrency)
        MDKOSTracker.trackListAppPayPlat(1, 1, listPayPlatTrackData)

        val builder = ComboNetClient.default()
            .requestWithUrlId("listAppPayPlat")
        // The timeout is applied only when a value is passed; otherwise the client's default
        // configuration is kept.
        if (timeoutSeconds != null) {
            builder.withClientConfig { clientBuilder ->
                clientBuilder.callTimeout(timeoutSeconds, TimeUnit.SECONDS)
            }
        }
        // game_token prefers the explicit argument and may end up null, which is why the body map
        // allows null values.
        val call = builder
            .withRequestConfig { request ->
                request.body(
                    hashMapOf<String, Any?>(
                        "app_id" to gameConfig.appId,
                        "goods_id" to (productId ?: ""),
                        "store_currency" to storeCurrency,
                        "store_country" to (storeCountry ?: ""),
                        "game_token" to (gameToken ?: accountEntity?.getToken())
                    )
                )
            }
            .newCall(ListAppPayPlatReply::class.java)
        // On error, error_msg is added to the same tracking map before the failure event is sent
        // and the error propagates.
        return RxJavaObservableAdapter.adapt(call)
            .doOnError { e ->
                listPayPlatTrackData["error_msg"] = e.message ?: ""
                MDKOSTracker.trackListAppPayPlat(1, 3, listPayPlatTrackData)
            }
    }

    /**
     * 创建订单并上报追踪。
     */
    internal fun createOrder(
        payModel: PayModel,
        params: Map<String, Any>,
        trackType: Int,
        cluster: String? = null
    ): Observable<CreateOrderResult> {
        // Everything runs on the main thread because of subscribeOn. A CreateOrderResult is
        // emitted only through the age-gate processor, which receives both the subscriber and the
        // step.
        return Observable.create<CreateOrderResult> { subscriber ->
            reportClient.reportStarting("CreateOrder", "Creating order for productId=" + productId)
            val createOrderTrackData = hashMapOf<String, Any>(
                "extOrderNum" to (orderId ?: ""),
                "if_out_buy" to (if (isCloudExtShop()) "true" else "false"),
                "pay_lifecycle_id" to LifecycleIdHelper.getPaymentLifecycleId(),
                "goods_id" to (productId ?: ""),
                "currency" to (currency ?: ""),
                "amount" to amount
            )
            MDKOSTracker.trackPay(trackType, 6, createOrderTrackData)

            // Failures of the APIException kinds listed in createOrderFailedUniquely skip the
            // CreateOrder failure report. Every failure is still forwarded to the subscriber.
            val step = CreateOrderStep { throwable ->
                if (!(throwable is APIException && createOrderFailedUniquely(throwable))) {
                    reportClient.reportFailure("CreateOrder", throwable, "Creating order failed | ", params.toString())
                }
                subscriber.onError(throwable)
            }
            payModel.createOrder(params, cluster).subscribe(object : NoContextSubscriber<Response<BaseResponse<CreateOrderEntity>>>() {
                // The answer's code and age-gate headers choose the way on: the order, an age gate or
                // the step's failure.
                override fun call(response: Response<BaseResponse<CreateOrderEntity>>) {
                    val answer = response.body!!
                    PaymentAgeValidator.ageCheck(response.headers, answer, CreateOrderAgeGateProcessor(
                        answer, this@GooglePayClient, payModel, params.toMutableMap<String, Any?>(), trackType, subscriber, step
                    ))
                }

                // Transport and subscriber errors take the same path as processor errors, so the
                // same reporting rule applies.
                override fun handleOnError(throwable: Throwable) {
                    step.onError(throwable)
                }
            })
        }.subscribeOn(AndroidSchedulers.mainThread())
    }

    /**
     * This list follows the branches of processPayResultAPI, including the same account type
     * check. Unlike there, isTokenInvalidWhenPay counts here even when the message is empty.
     */
    private fun createOrderFailedUniquely(e: APIException): Boolean {
        return (e.isPayLimit4Janpan && SdkConfig.getInstance()
            .getCurrentAccountEntity().getType() != 3)
                || e.isAi
                || e.isPayRisk
                || e.isSpecificRisk
                || e.isTokenInvalidWhenPay
                || e.isAgeGateNeedVPC
                || e.isAgeGateRestrict
                || PaymentAgeValidator.isDirectAgeGateFlowActive(e)
    }

    /**
     * Success tracking and the attribution report both run before orderNo is checked, so they fire
     * even for an order that is then rejected.
     */
    internal fun onCreateOrderSuccess(params: String?, orderEntity: CreateOrderEntity, trackType: Int): GoogleOrder {
        val createOrderSuccessTrackData = hashMapOf<String, Any>(
            "extOrderNum" to (orderId ?: ""),
            "orderNum" to (orderEntity.orderNo ?: ""),
            "retcode" to 0,
            "if_out_buy" to (if (isCloudExtShop()) "true" else "false"),
            "pay_lifecycle_id" to LifecycleIdHelper.getPaymentLifecycleId(),
            "goods_id" to (productId ?: ""),
            "currency" to (currency ?: ""),
            "amount" to amount
        )
        MDKOSTracker.trackPay(trackType, 7, createOrderSuccessTrackData)

        // 归因上报：下单后通知归因模块
        ComboInternal.attributionInternal()?.let { attrModule ->
            val orderNo = orderEntity.orderNo
            // currencyAmount is always "0". productID uses the entity's productId only when
            // orderNo is empty, and the client's productId otherwise.
            attrModule.reportOrder(mapOf(
                "currencyAmount" to "0",
                "currencyType" to (orderEntity.currency ?: ""),
                "productID" to ((if (TextUtils.isEmpty(orderNo)) orderEntity.productId else productId) ?: ""),
                "transactionId" to (orderNo ?: "")
            ))
        }

        // An empty order number is reported and thrown, not returned, so the caller receives an
        // exception.
        if (TextUtils.isEmpty(orderEntity.orderNo)) {
            val error: Throwable = OSException("empty orderId!")
            reportClient.reportFailure("CreateOrder", error, "Creating order failed | ", params)
            throw error
        }
        // The client's productId and productType overwrite whatever the server entity carried
        // before conversion.
        orderEntity.productId = productId
        orderEntity.productType = productType
        reportClient.reportSuccess("CreateOrder", "Creating order succeed", orderEntity.toString(), params)
        // The order number is stored on the report client for later reports.
        reportClient.setData("luckyCatId" to (orderEntity.orderNo ?: ""))
        return GoogleOrderUtils.input(orderEntity)
    }

    /**
     * 处理支付流程错误。
     *
     * [APIException] 先交给 [processPayResultAPI]，已处理则不再回调；
     * 其余错误关闭页面并回调 [onFailure]（开关开启且为用户取消 billing 时回调 onCancel）。
     */
    internal fun handlePayFlowError(activity: Activity, t: Throwable?) {
        // The disclosure-dialog cancel is checked first and ends as onCancel, never as onFailure.
        if (t is ExternalOfferUserCanceledException) {
            reportClient.reportFailure("PayEnd", t, "Payment ended: user canceled External Offers dialog: ")
            activity.finish()
            onCancel("External Offers: user canceled dialog")
            return
        }

        reportClient.reportFailure("PayEnd", t, "Payment ended with error: ")
        // -999 stays as the code for any error that is not an APIException.
        var code = -999
        var isHandled = false
        if (t is APIException) {
            code = t.code
            // true means processPayResultAPI has taken over the UI and will finish the activity
            // and send the callback itself.
            isHandled = processPayResultAPI(activity, t, t.describe)
        }

        if (isHandled) {
            // 错误已由 processPayResultAPI 处理
        } else {
            // The raw message is passed to onFailure as the tip, and getErrMsg supplies the main
            // message.
            val tip = t?.message ?: ""
            activity.finish()
            // 仅当开关开启且为用户取消 billing 时，通过 onCancel 回调
            if (ConfigCenter.prodConfig().config[ComboConfigKeys.ENABLE_GOOGLE_CANCEL_CALLBACK] == true
                && t is OSException && t.getCode() == BillingClient.BillingResponseCode.USER_CANCELED
                && TextUtils.equals(t.message, "Launching billing failed | user canceled")
            ) {
                // This is reached only when the config value equals true, the error is an
                // OSException with USER_CANCELED, and its message matches exactly; otherwise
                // onFailure is called with the code.
                onCancel("Launching billing failed | user canceled")
            } else {
                onFailure(getErrMsg(t), tip, code)
            }
        }
    }

    /**
     * Returns true only when it has taken over the UI. When it returns false, handlePayFlowError
     * closes the activity and calls onFailure.
     */
    private fun processPayResultAPI(activity: Activity, t: APIException, msg: String?): Boolean {
        if (t.isPayLimit4Janpan && SdkConfig.getInstance()
                .getCurrentAccountEntity().getType() != 3
        ) {
            // 拉起日本支付限制网页
            VerifyWebManager.openJapanPayLimitWeb(PayResultActionCallback(activity, this, msg ?: ""))
            return true
        } else if (t.isPayRisk || t.isSpecificRisk || t.isAi) {
            // The dialog is declared first as a nullable var so the lambdas can refer to it.
            // Close, confirm and cancel all dismiss it, finish the activity and call onCancel.
            var dialog: OneButtonDialog? = null
            dialog = OneButtonDialog(
                activity,
                {
                    dialog?.dismiss()
                    activity.finish()
                    onCancel(msg)
                },
                { _, _ ->
                    dialog?.dismiss()
                    activity.finish()
                    onCancel(msg)
                },
                "",
                Icon.getIcon("sdk/img/nav_close_default.png"),
                msg,
                OSTools.getString("tips_button_confirm")
            )
            dialog.setOnCancelListener { _ ->
                dialog?.dismiss()
                activity.finish()
                onCancel(msg)
            }
            dialog.show()
            return true
        } else if (t.isAgeGateNeedVPC || t.isAgeGateRestrict
            || PaymentAgeValidator.isDirectAgeGateFlowActive(t)
        ) {
            // 年龄门禁：由 PaymentAgeValidator 接管后续流程
            PaymentAgeValidator.setAgeGateFlowCallback {
                activity.finish()
                onCancel(msg)
            }
            return true
        } else if (t.isTokenInvalidWhenPay && !msg.isNullOrEmpty()) {
            // For this code on a cloud external shop, the login state is cleared and false is
            // returned, so the caller then calls onFailure.
            if (isCloudExtShop() && t.code == APIException.TOKEN_INVALID_CLOUD_SHOP) {
                // 云端外部商城 token 失效（115）：清除登录态，不弹 token 失效提示
                (MHYCombo.accountModule() as? IAccountModuleInternal)?.invalidLoginState()
                return false
            }
            // TokenInvalidAction gets the message, and its callback closes the activity and
            // cancels.
            TokenInvalidAction.invoke(activity, msg) {
                activity.finish()
                onCancel(msg)
            }
            return true
        }
        return false
    }

    /**
     * 创建 WebCheckout Session。
     *
     * 每次调用创建新的 session 实例。
     */
    internal fun createWebCheckoutSession(
        hostActivity: Activity,
        payModel: PayModel,
        ctx: WebCheckoutUrlBuilder.CheckoutPageContext,
        skuDetails: ProductDetailCompat,
        cluster: String?
    ): WebCheckoutSession {
        // A new session is built on each call, holding the chosen context and the SKU details that
        // were already fetched.
        return WebCheckoutPaySession(hostActivity, payModel, ctx, skuDetails, cluster)
    }

    /**
     * WebCheckout 会话具体模型。
     *
     * 持有会话期间所需的字段（hostActivity、payModel、ctx、skuDetails、cluster）。
     */
    internal inner class WebCheckoutPaySession(
        hostActivity: Activity,
        private val payModel: PayModel,
        private val ctx: WebCheckoutUrlBuilder.CheckoutPageContext,
        private val skuDetails: ProductDetailCompat,
        private val cluster: String?
    ) : WebCheckoutSession {
        /**
         * Held weakly so an open session does not keep the activity alive. Every callback must
         * handle get() returning null.
         */
        private val hostActivityRef: WeakReference<Activity> = WeakReference(hostActivity)

        /**
         * WebCheckout 会话标识符，由 [attachSessionId] 设置，[release] 后清空。
         */
        var sessionId: String? = null

        /**
         * A non-null sessionId is what lets the success and cancel callbacks act. release clears
         * it, so the session delivers at most one of those results.
         */
        override fun attachSessionId(sessionId: String) {
            this.sessionId = sessionId
        }

        /**
         * 当前会话的追踪数据。
         */
        override fun getTrackingData(): WebCheckoutTrackingData {
            // Reads the client's fields live, so it reflects the values set by fixProductInfo.
            return WebCheckoutTrackingData(
                orderId ?: "",
                productId ?: "",
                currency ?: "",
                amount,
                isCloudExtShop(),
                LifecycleIdHelper.getPaymentLifecycleId()
            )
        }

        /**
         * 使用 [getOrderParamsForWebCheckout] 重新下单，以获取新的 JWT。
         */
        override fun recreateOrderForJwtReload(): Observable<JwtReloadResult> {
            // Each reload creates a new order with fresh params and passes 18, the same value
            // getTrackPayType returns while isWebCheckoutFlow is true.
            val params = getOrderParamsForWebCheckout(payModel, ctx)
            return createOrder(payModel, params, 18, cluster)
                .map { result -> result.jwtReloadResult }
        }

        /**
         * 回退到 GPB（Google Play Billing）流程，复用已查询的 skuDetails。
         *
         * 宿主 Activity 已不存在时直接回调失败并释放会话。
         */
        override fun fallbackToGooglePlayBilling(): Subscription {
            // 回退 GPB 后不再视为 WebCheckout 流程
            this@GooglePayClient.isWebCheckoutFlow = false

            // If the activity has been collected, this fails at once, releases the session and
            // returns an empty subscription so the caller always gets a handle.
            val activity = hostActivityRef.get()
            if (activity == null) {
                onFailure("Payment failed: activity no longer available")
                release()
                return Subscriptions.empty()
            }

            val payAgent = GoogleIABAgent.INSTANCE
            // The state is pre-filled with the details already held, so the fallback needs no new
            // SKU query.
            val state = PayFlowState().apply {
                this.skuDetails = this@WebCheckoutPaySession.skuDetails
                this.skuDetailsObservable = Observable.just(this@WebCheckoutPaySession.skuDetails)
                    .take(1)
                    .cache()
            }
            val gpbFlow = GooglePlayBillingFlow(this@GooglePayClient)

            // The fallback pipeline is subscribed here, and the returned subscription lets the
            // caller stop it.
            return fallbackToGpb(activity, payModel, payAgent, state, gpbFlow)
                .take(1)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NoContextSubscriber<PayFlowOutcome>() {
                    override fun call(outcome: PayFlowOutcome) {
                        // Only a GPB result finishes the activity and reports success; any other
                        // outcome just releases the session.
                        if (outcome is PayFlowOutcome.GooglePlayBillingFinished) {
                            activity.finish()
                            this@GooglePayClient.onSuccess(outcome.orderNo)
                        }
                        this@WebCheckoutPaySession.release()
                    }

                    override fun handleOnError(throwable: Throwable) {
                        // The error goes through handlePayFlowError like a normal pay-flow error,
                        // then the session is released.
                        handlePayFlowError(activity, throwable)
                        this@WebCheckoutPaySession.release()
                    }
                })
        }

        /**
         * WebCheckout 支付成功：关闭宿主 Activity、回调 [onSuccess] 并释放会话。
         */
        override fun onWebCheckoutPaySuccess(orderId: String) {
            // 会话已释放时忽略
            if (sessionId == null) return

            // The activity may already be gone, and onSuccess still fires in that case.
            hostActivityRef.get()?.finish()
            this@GooglePayClient.onSuccess(orderId)
            release()
        }

        /**
         * WebCheckout 支付取消：关闭宿主 Activity、回调 [onCancel] 并释放会话。
         */
        override fun onWebCheckoutPayCancel(cancelDesc: String?) {
            // 会话已释放时忽略
            if (sessionId == null) return

            // Cancel follows the same order as success: close, callback, release.
            hostActivityRef.get()?.finish()
            this@GooglePayClient.onCancel(cancelDesc)
            release()
        }

        /**
         * 从 [WebCheckoutSessionRegistry] 移除会话并清空标识。
         */
        override fun release() {
            // After the first call, sessionId is null, so repeated calls do nothing and the
            // registry entry is removed only once.
            val id = sessionId ?: return
            WebCheckoutSessionRegistry.remove(id)
            sessionId = null
        }
    }
}
