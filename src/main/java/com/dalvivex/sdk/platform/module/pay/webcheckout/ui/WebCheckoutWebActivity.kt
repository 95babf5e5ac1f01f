/*
 * Hosts a web checkout payment page in a WebView and turns the page's bridge callbacks into
 * outcomes on a registered payment session. onCreate reads a URL and a session id from the intent,
 * resolves the session from the registry, shows a loading UI, asks for a fresh cookie token,
 * injects it as cookies and then loads the page and starts a ready timeout. A ready signal reveals
 * the page. A success or cancel is reported to the session and the activity finishes. A timeout, a
 * page error or an explicit request hands off to the session's Google Play Billing fallback.
 * Action pages can open in a second WebView stacked on top. onDestroy undoes the shared state: the
 * pending timeout, the injected cookies, the overlay, the subscriptions and, unless a fallback is
 * under way, the session.
 */
package com.dalvivex.sdk.platform.module.pay.webcheckout.ui

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.webkit.CookieManager
import android.widget.FrameLayout
import android.view.ViewGroup
import com.torvinor.support.base.BaseLifeCyleActivity
import com.torvinor.support.base.utils.WindowUtils
import com.torvinor.support.basewebview.joypad.IJoyPadCloseEventProcessor
import com.landaRen.support.http.APIException
import com.landaRen.support.utils.LogUtils
import com.landaRen.support.utils.Tools
import com.landaren.combo.framework.ComboInternal
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.landaren.platform.account.oversea.sdk.PorteOSNonUI
import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.manager.callback.ExchangeTokenCallback
import com.landaren.sdk.platformmdkos.R
import com.dalvivex.sdk.platform.coordinator.SimpleLoadingUIEvent
import com.dalvivex.sdk.platform.module.pay.google.core.util.PaymentFlowConfig
import com.dalvivex.sdk.platform.module.pay.webcheckout.WebCheckoutSession
import com.dalvivex.sdk.platform.module.pay.webcheckout.WebCheckoutSessionRegistry
import com.dalvivex.sdk.platform.trace.MDKOSTracker
import java.util.concurrent.atomic.AtomicBoolean
import rx.android.schedulers.AndroidSchedulers
import rx.subscriptions.CompositeSubscription

/**
 * 支付 Webview 承载 Activity。
 * 加载 Web Checkout 支付页 url。
 *
 * 使用方式：
 * ```
 * WebCheckoutWebActivity.start(activity, payUrl, sessionId)
 * ```
 */
class WebCheckoutWebActivity : BaseLifeCyleActivity(),
    IJoyPadCloseEventProcessor,
    WebCheckoutJsBridge.Callback {

    /**
     * Registry key read from the intent. onDestroy uses it to look the session up again so it can
     * be released.
     */
    private var sessionId: String? = null

    /**
     * Resolved once in onCreate. When it is null the activity finishes at once, so the callbacks
     * below that use session?. do nothing in that case.
     */
    private var session: WebCheckoutSession? = null

    /**
     * Assigned in onCreate before either early finish, so onDestroy and the bridge callbacks can
     * use it.
     */
    private lateinit var contentView: WebCheckoutWebView

    /** OverlayWebView 实例 */
    private var overlayView: WebCheckoutOverlayWebView? = null

    /** Activity 级别 CompositeSubscription，统一管理所有订阅 */
    private val compositeSubscription = CompositeSubscription()

    /** isAction 标志（记录当前 Overlay 来源是否为 Action 类型） */
    private var isOverlayAction = false

    /** payReady 超时处理器 */
    private var payReadyTimeoutHandler: Handler? = null
    /**
     * Kept together with its handler so cancelPayReadyTimeout can remove exactly this runnable.
     * Both fields are null whenever no timeout is pending.
     */
    private var payReadyTimeoutRunnable: Runnable? = null

    /** 标记是否正在切换到 GPB（切换时 onDestroy 不释放 Session） */
    private var isSwitchingToGpb = false

    /** JWT 重新加载原子标记：防止连续多次调用 recreateOrderForJwtReload */
    private val isJwtReloading = AtomicBoolean(false)

    /** 已注入的 Cookie url 及注入的 cookie key 列表（用于关闭时清理） */
    private var injectedCookieUrl: String? = null
    /**
     * Holds the cookie names, the text before '=', for example cookie_token and account_id for a
     * non-V2 token. removeInjectedCookies expires exactly these.
     */
    private var injectedCookieKeys: List<String> = emptyList()

    /**
     * The theme is set before super.onCreate so that the translucent fullscreen style is in place
     * when the window is built.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.WebCheckoutTranslucentFullscreen)
        super.onCreate(savedInstanceState)
        applyOrientationForPhones()

        // This comes after super.onCreate but before setContentView, because window features must
        // be requested before any content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The listener returns false, so it only hides the keyboard and the touch still reaches
        // the views.
        window.decorView.setOnTouchListener { _, _ ->
            Tools.hideKeyboard(this)
            false
        }
        WindowUtils.onWindowCreate(window)

        // The WebView routes its joypad close events and its JS bridge callbacks back to this
        // activity.
        contentView = WebCheckoutWebView(this).also {
            it.setJoyPadCloseEventProcessor(this)
            it.setupJsBridge(this)
            // 初始隐藏，等待 onPayReady 后显示
            it.visibility = View.INVISIBLE
        }
        setContentView(contentView)

        // 刘海屏 / 平板键盘：软键盘不遮挡输入框
        setupCutoutAndImeInsets()

        // When the URL is missing or blank, the activity finishes before any session lookup.
        // onDestroy then finds no cookies and no session id to release.
        val url = intent?.getStringExtra(EXTRA_WEB_URL)

        if (url.isNullOrBlank()) {
            finish()
            return
        }

        // 从注册表取回 Session
        sessionId = intent?.getStringExtra(EXTRA_SESSION_ID)
        // Both a missing extra and an id that is not registered leave session null.
        session = sessionId?.let { WebCheckoutSessionRegistry.get(it) }

        // If the id was present but not registered, onDestroy looks it up again, gets null and
        // releases nothing.
        if (session == null) {
            LogUtils.w("$TAG: missing session, finish. sessionId=$sessionId")
            finish()
            return
        }

        // 显示 loading 动画，然后调用 exchangeTokens 重新获取 cToken 并注入 cookie
        showLoading()
        // The loading UI stays up through the token exchange and the page load. Only onPayReady,
        // onPayJsException or onDestroy closes it.
        exchangeTokenAndLoad(url)
    }

    /**
     * 重新调用 exchangeTokens 获取最新 cToken，注入 cookie 后再加载支付页。
     * 获取失败或 cToken 无效时，不带登录 cookie 直接加载。
     */
    private fun exchangeTokenAndLoad(url: String) {
        LogUtils.d("$TAG: exchangeTokens starting — requesting cToken (type=4)")
        // Only the cookie token type is requested. Both the success path and the failure path go
        // on to load the page.
        PorteOSNonUI.exchangeTokens(listOf(PorteOSNonUI.TOKEN_TYPE_COOKIE), object : ExchangeTokenCallback {
            override fun onSuccess(account: Account) {
                LogUtils.d("$TAG: exchangeTokens onSuccess — aid=${account.aid}, mid=${account.mid}, cToken.isV2=${account.cToken?.isV2()}, cToken.isValid=${account.cToken?.isValid()}")
                val cToken = account.cToken
                // Cookies are injected only for a token that exists and is valid. Otherwise the
                // page loads without login cookies.
                if (cToken != null && cToken.isValid()) {
                    val isV2 = cToken.isV2()
                    val cookies = mutableListOf<String>()
                    // A V2 token sets three cookies, including the mid. A non-V2 token sets two.
                    if (isV2) {
                        cookies.add("cookie_token_v2=${cToken.tokenStr}")
                        cookies.add("account_id_v2=${account.aid}")
                        cookies.add("account_mid_v2=${account.mid}")
                    } else {
                        cookies.add("cookie_token=${cToken.tokenStr}")
                        cookies.add("account_id=${account.aid}")
                    }

                    // 注入 cookie 到 WebView CookieManager
                    val cookieManager = CookieManager.getInstance()
                    // Each cookie is set against the page URL with Path=/, so it covers every path
                    // on that host.
                    cookies.forEach { cookie ->
                        cookieManager.setCookie(url, "$cookie; Path=/")
                    }
                    // The flush writes the cookies to storage before the load that needs them.
                    cookieManager.flush()

                    // Recorded so removeInjectedCookies can expire the same names on the same URL
                    // later.
                    injectedCookieUrl = url
                    injectedCookieKeys = cookies.map { it.substringBefore("=") }

                    LogUtils.d("$TAG: exchangeTokens cookies injected — ${cookies.size} cookies set (isV2=$isV2)")
                } else {
                    LogUtils.w("$TAG: exchangeTokens succeeded but cToken is null/invalid, loading without auth cookies")
                }
                loadCheckoutUrl(url)
            }

            override fun onFailure(exception: AccountException) {
                LogUtils.w("$TAG: exchangeTokens onFailure — code=${exception.code}, msg=${exception.debugMsg}, loading without auth cookies")
                loadCheckoutUrl(url)
            }
        })
    }

    /**
     * The exchange callback may arrive off the main thread. The WebView load and the Handler
     * timeout are therefore started on the UI thread. A page closed before the exchange answered
     * loads nothing and keeps none of the login cookies that the answer injected.
     */
    private fun loadCheckoutUrl(url: String) {
        // contentView.load and the Handler are both started on the UI thread through
        // runOnUiThread.
        runOnUiThread {
            // This check covers the case where the exchange answered after onDestroy, which had
            // already cleared the cookies recorded up to that point.
            if (isDestroyed) {
                removeInjectedCookies()
                return@runOnUiThread
            }
            contentView.load(url)
            // The ready timeout is measured from the load request, not from onCreate, so the token
            // exchange time is not counted.
            startPayReadyTimeout()
        }
    }

    /**
     * 页面关闭时清理注入的 cookie。
     */
    private fun removeInjectedCookies() {
        // Returns early when nothing was injected, so calling this again after a cleanup does
        // nothing.
        val url = injectedCookieUrl ?: return
        if (injectedCookieKeys.isEmpty()) return
        val cookieManager = CookieManager.getInstance()
        injectedCookieKeys.forEach { key ->
            // 通过设置一个过期 cookie（Max-Age=0）来删除指定 cookie
            cookieManager.setCookie(url, "$key=; Path=/; Max-Age=0")
        }
        cookieManager.flush()
        LogUtils.d("$TAG: removeInjectedCookies — ${injectedCookieKeys.size} cookies removed for $url")
        // The fields are cleared so that a second call, from onDestroy or from a late
        // loadCheckoutUrl, is a no-op.
        injectedCookieUrl = null
        injectedCookieKeys = emptyList()
    }

    private fun showLoading() {
        // A fresh SimpleLoadingUIEvent is registered as the default implementation before it is
        // looked up by ID and shown.
        val loadingEvent = SimpleLoadingUIEvent()
        ReplaceableUIManager.registerDefaultInterfaceImpl(loadingEvent)
        ReplaceableUIManager.getInterfaceEvent(SimpleLoadingUIEvent.ID).show()
    }

    private fun dismissLoading() {
        // Looked up by the same ID as in showLoading. It can run more than once, for example in
        // onPayReady and again in onDestroy.
        ReplaceableUIManager.getInterfaceEvent(SimpleLoadingUIEvent.ID).close()
    }

    /**
     * 启动 payReady 超时逻辑。
     * 如果超时前未收到 onPayReady，自动回退到 Google Play Billing。
     */
    private fun startPayReadyTimeout() {
        // The timeout is given in seconds and converted below. For example, 15 gives a delay of
        // 15000 ms.
        val timeoutSeconds = PaymentFlowConfig.getTimeoutSeconds()
        LogUtils.d("$TAG: Starting payReady timeout: ${timeoutSeconds}s")
        // A main-looper Handler makes the fallback, and the finish it calls, run on the UI thread.
        payReadyTimeoutHandler = Handler(Looper.getMainLooper())
        payReadyTimeoutRunnable = Runnable {
            LogUtils.w("$TAG: payReady timeout after ${timeoutSeconds}s, falling back to GPB")
            fallbackToGooglePlayBilling()
        }
        payReadyTimeoutHandler?.postDelayed(payReadyTimeoutRunnable!!, timeoutSeconds * 1000L)
    }

    /**
     * 取消 payReady 超时。
     */
    private fun cancelPayReadyTimeout() {
        // Called from onPayReady and onDestroy. Clearing both fields makes a repeated call
        // harmless.
        payReadyTimeoutRunnable?.let {
            payReadyTimeoutHandler?.removeCallbacks(it)
        }
        payReadyTimeoutHandler = null
        payReadyTimeoutRunnable = null
    }

    /**
     * 刘海屏安全区域适配 + 键盘不遮挡输入框。
     *
     * - API 30+：综合 displayCutout、systemBars() 与 ime inset
     * - API 28-29：仅使用 displayCutout 安全区域
     */
    private fun setupCutoutAndImeInsets() {
        // 启用短边刘海区域渲染（API 28+）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The attributes are read, changed and assigned back, because the assignment is what
            // makes the window apply the cutout mode.
            val attributes = window.attributes
            attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            window.attributes = attributes
        }

        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {
                // API 30+ : 取刘海、系统栏与键盘 inset 的最大值
                window.decorView.fitsSystemWindows = false
                // On API 30+ the listener sits on contentView, and the decor view no longer fits
                // system windows, so the padding is applied only through applySafeAreaInsets.
                contentView.setOnApplyWindowInsetsListener { _, windowInsets ->
                    val cutoutInsets = windowInsets.displayCutout
                    val cutoutLeft = cutoutInsets?.safeInsetLeft ?: 0
                    val cutoutTop = cutoutInsets?.safeInsetTop ?: 0
                    val cutoutRight = cutoutInsets?.safeInsetRight ?: 0
                    val cutoutBottom = cutoutInsets?.safeInsetBottom ?: 0

                    val systemBarsInsets = windowInsets.getInsets(WindowInsets.Type.systemBars())
                    val imeInsets = windowInsets.getInsets(WindowInsets.Type.ime())

                    // Each side takes the larger of its candidates. For example, a cutout top of
                    // 80 and a status bar of 63 give 80.
                    val left = maxOf(cutoutLeft, systemBarsInsets.left)
                    val top = maxOf(cutoutTop, systemBarsInsets.top)
                    val right = maxOf(cutoutRight, systemBarsInsets.right)
                    // The keyboard inset is compared only on the bottom edge. For example, cutout
                    // 0, navigation bar 48 and IME 900 give 900, which lifts the content above the
                    // keyboard.
                    val bottom = maxOf(cutoutBottom, maxOf(systemBarsInsets.bottom, imeInsets.bottom))

                    contentView.applySafeAreaInsets(left, top, right, bottom)
                    // The insets are returned unconsumed, so child views still receive them.
                    windowInsets
                }
            }
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> {
                // API 28-29 : 仅使用 displayCutout 安全区域
                window.decorView.setOnApplyWindowInsetsListener { _, windowInsets ->
                    val cutoutInsets = windowInsets.displayCutout
                    val left = cutoutInsets?.safeInsetLeft ?: 0
                    val top = cutoutInsets?.safeInsetTop ?: 0
                    val right = cutoutInsets?.safeInsetRight ?: 0
                    val bottom = cutoutInsets?.safeInsetBottom ?: 0
                    contentView.applySafeAreaInsets(left, top, right, bottom)
                    windowInsets
                }
            }
            // API 28 以下：不做处理
        }
    }

    // ========== IJoyPadCloseEventProcessor 实现 ==========

    /**
     * JoyPad 关闭事件（手柄关闭事件）。
     * 走与返回键相同的逻辑。
     *
     * @return 始终返回 true，表示已处理。
     */
    override fun onJoyPadCloseEvent(): Boolean {
        // The joypad close takes the same path as the back key and always reports itself handled.
        onBackPressed()
        return true
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        handleBackNavigation()
    }

    /**
     * 系统返回回调，与 onBackPressed() 走相同的返回逻辑。
     */
    @Suppress("MissingSuperCall")
    override fun onBackInvoked() {
        LogUtils.d("$TAG: onBackInvoked")
        handleBackNavigation()
    }

    /**
     * 统一返回逻辑。
     * 优先级：
     * 1. overlayView 展开时 → 先尝试 WebView 自身 goBack，无 canGoBack 才调用 closeOverlay
     * 2. 主 WebView goBack
     * 3. finish Activity
     */
    private fun handleBackNavigation() {
        // While an overlay exists, back never reaches the main page. The overlay navigates back
        // first, and only closes when it cannot go back, notifying H5 if it was opened as an
        // action.
        if (overlayView != null) {
            if (!overlayView!!.handleBackPressed()) {
                closeOverlay(isOverlayAction)
            }
            return
        }
        // The isInitialized check covers a back event that arrives before contentView is assigned.
        if (::contentView.isInitialized && contentView.handleBackPressed()) {
            return
        }
        // Cancel is reported to the session only when neither WebView consumed the back event.
        session?.onWebCheckoutPayCancel()
        finish()
    }

    /**
     * 结束 Activity 时使用原生淡出过渡动画（webviewAnimationEnable 控制）。
     */
    override fun finish() {
        super.finish()
        // The transition is overridden right after super.finish, so the exit uses either a
        // fade-out or no animation.
        if (ComboInternal.info().webviewAnimationEnable) {
            overridePendingTransition(0, android.R.anim.fade_out)
        } else {
            overridePendingTransition(0, 0)
        }
    }

    override fun onDestroy() {
        // The timeout is cancelled first, so the fallback cannot fire during or after destruction.
        cancelPayReadyTimeout()
        // 清理注入的 cookie
        removeInjectedCookies()
        // 确保 loading 被关闭
        dismissLoading()
        // 清理 OverlayWebView
        closeOverlay(false)
        // 取消所有订阅
        compositeSubscription.clear()
        // 释放 Session（如果未切换到 GPB）
        if (!isSwitchingToGpb && sessionId != null) {
            // The release is skipped after a fallback started, so the session survives for the
            // Google Play Billing flow.
            WebCheckoutSessionRegistry.get(sessionId!!)?.release()
        }
        // The main WebView is destroyed last, after the overlay that sits above it.
        contentView.destroySafely()
        super.onDestroy()
    }

    /**
     * 显示 OverlayWebView。
     * 使用 Activity.addContentView() 将 overlay 添加到窗口顶层，悬浮于主 WebView 之上。
     */
    private fun showOverlay(url: String) {
        // Only one overlay exists at a time. Later requests are dropped.
        if (overlayView != null) {
            LogUtils.w("$TAG: showOverlay called but overlay already showing")
            return
        }

        LogUtils.d("$TAG: showOverlay - url=$url")

        // The first callback forwards a redirect result to the main page and closes without action
        // close. The second closes, and sends action close only for action overlays.
        val view = WebCheckoutOverlayWebView(
            this,
            { redirectResult, hyvPaymentId ->
                contentView.jsBridge?.sendActionResult(redirectResult, hyvPaymentId)
                closeOverlay(sendActionClose = false)
            },
            {
                closeOverlay(sendActionClose = isOverlayAction)
            }
        )

        // 使用 Activity.addContentView 将 overlay 添加到窗口顶层，悬浮于主 WebView 之上
        addContentView(view, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))
        // Set after the view is attached, so handleBackNavigation and closeOverlay see it.
        overlayView = view

        view.load(url)
    }

    /**
     * 关闭 OverlayWebView。
     * @param sendActionClose 是否通知 H5 关闭（仅 Action 类型 Overlay 关闭时发送）
     */
    private fun closeOverlay(sendActionClose: Boolean) {
        // Does nothing when no overlay is open, which onDestroy relies on.
        val view = overlayView ?: return
        LogUtils.d("$TAG: closeOverlay - sendActionClose=$sendActionClose")

        if (sendActionClose) {
            contentView.jsBridge?.sendPayActionClose()
        }

        (view.parent as? ViewGroup)?.removeView(view)
        view.destroySafely()
        overlayView = null
        // The flag is reset so the next overlay takes its value from onLoadUrl.
        isOverlayAction = false
    }

    // ========== WebCheckoutJsBridge.Callback 实现 ==========

    override fun onPayReady() {
        LogUtils.d("$TAG: onPayReady - Checkout page rendered successfully")
        // Cancelling the timeout before anything else keeps the fallback from firing on a page
        // that rendered.
        cancelPayReadyTimeout()
        dismissLoading()
        contentView.visibility = View.VISIBLE
        contentView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.alpha_in))
        val tracking = session?.trackingData
        // Tracking is sent only when the session carries tracking data. ifOutBuy is sent as the
        // string "true" or "false".
        if (tracking != null) {
            val data = hashMapOf(
                "extOrderNum" to tracking.extOrderNum,
                "pay_lifecycle_id" to tracking.payLifecycleId,
                "goods_id" to tracking.goodsId,
                "currency" to tracking.currency,
                "amount" to tracking.amount,
                "if_out_buy" to if (tracking.ifOutBuy) "true" else "false"
            )
            MDKOSTracker.trackPay(18, 5, data)
        }
    }

    override fun onPayJsException() {
        LogUtils.e("$TAG: onPayJsException - Checkout page rendering failed")
        dismissLoading()
        // The fallback sets isSwitchingToGpb, so the session is kept through onDestroy.
        fallbackToGooglePlayBilling()
    }

    override fun onPaySuccess(orderId: String) {
        LogUtils.d("$TAG: onPaySuccess - Payment completed successfully, orderId=$orderId")
        // The success is reported to the session before the activity finishes.
        session?.onWebCheckoutPaySuccess(orderId)
        finish()
    }

    /**
     * 收到此回调表示当前 JWT Token 过期，需要重新创建订单生成新的 JWT，
     * 再通过 JsBridge 将新的 JWT Token 发送给 H5。
     */
    override fun onPayJwtReload() {
        LogUtils.d("$TAG: onPayJwtReload - Need to recreate order")

        // 防重入：已有任务在执行时直接提示
        if (!isJwtReloading.compareAndSet(false, true)) {
            LogUtils.w("$TAG: onPayJwtReload ignored: already reloading")
            return
        }

        val session = this.session
        // The flag is reset before the fallback, which finishes the activity.
        if (session == null) {
            LogUtils.e("$TAG: onPayJwtReload ignored: session is null")
            isJwtReloading.set(false)
            fallbackToGooglePlayBilling()
            return
        }

        // The result is observed on the main thread so the bridge calls run on the UI thread. The
        // subscription joins the composite that onDestroy clears.
        val subscription = session.recreateOrderForJwtReload()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { result ->
                    isJwtReloading.set(false)
                    // Only the first 20 characters of the JWT are logged.
                    LogUtils.d("$TAG: recreateOrderForJwtReload result: isSuccess=${result.isSuccess}, jwt=${result.jwt.take(20)}..., orderNo=${result.orderNo}")
                    // 将新的 JWT Token 发送给 H5
                    contentView.jsBridge?.sendPayNewToken(result.jwt, result.orderNo)
                },
                { e ->
                    isJwtReloading.set(false)
                    // Errors that are not APIException are reported to H5 with code -999.
                    val code = if (e is APIException) e.code else -999
                    LogUtils.e("$TAG: recreateOrderForJwtReload failed: ${e.message}", e)
                    // 重建订单失败时，仍通知 H5（code 非 0）
                    contentView.jsBridge?.sendPayNewToken(code = code, msg = e.message ?: "Unknown error")
                }
            )
        compositeSubscription.add(subscription)
    }

    override fun onLoadUrl(url: String, apm: String?, isAction: Boolean) {
        LogUtils.d("$TAG: onLoadUrl - url=$url, apm=$apm, isAction=$isAction")
        // The action flag is recorded before showing, so the back and close paths know whether to
        // notify H5. A request while an overlay is open is ignored and keeps the open one's flag.
        if (overlayView == null) isOverlayAction = isAction
        // showOverlay itself drops a request when an overlay is already open.
        showOverlay(url)
    }

    override fun onOpenGpbAndCloseCheckoutPage() {
        LogUtils.d("$TAG: onOpenGpbAndCloseCheckoutPage - Launching Google Play Billing")
        fallbackToGooglePlayBilling()
    }

    override fun onCloseWebview() {
        LogUtils.d("$TAG: onCloseWebview")
        // A close requested by H5 counts as a cancel for the session.
        session?.onWebCheckoutPayCancel()
        finish()
    }

    /**
     * action_close 回调，仅记录日志。
     */
    override fun onActionClose() {
        LogUtils.d("$TAG: onActionClose")
    }

    override fun onActionResult(redirectResult: String?, hyvPaymentId: String?) {
        // This only logs. Results from the overlay reach H5 through the overlay's own callback in
        // showOverlay.
        LogUtils.d("$TAG: onActionResult - redirectResult=$redirectResult, hyvPaymentId=$hyvPaymentId")
    }

    // ========== 内部方法 ==========

    private fun fallbackToGooglePlayBilling() {
        val session = this.session
        if (session == null) {
            // Without a session there is nothing to fall back to, so the activity just finishes.
            LogUtils.w("$TAG: fallbackToGooglePlayBilling ignored: session is null")
            finish()
            return
        }
        // Set before the session call and finish, so onDestroy sees it and keeps the session.
        isSwitchingToGpb = true
        session.fallbackToGooglePlayBilling()
        finish()
    }

    // ========== Orientation Lock ==========
    // Theme.Translucent → setRequestedOrientation may throw IllegalStateException.
    // Phones and portrait tablets use sensorPortrait; tablets in landscape use sensorLandscape.

    private fun applyOrientationForPhones() {
        try {
            // Only a tablet that is already in landscape keeps landscape. For example, a 411dp
            // phone in landscape still gets SENSOR_PORTRAIT.
            requestedOrientation = if (isTabletDevice() && isCurrentlyLandscape()) {
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            } else {
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            }
        } catch (e: IllegalStateException) {
            LogUtils.w("$TAG: setRequestedOrientation failed (translucent): ${e.message}")
        }
    }

    private fun isCurrentlyLandscape(): Boolean =
        resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    private fun isTabletDevice(): Boolean =
        resources.configuration.smallestScreenWidthDp >= 600

    companion object {
        private const val TAG = "WebCheckoutWebActivity"
        /**
         * Intent keys that start writes and onCreate reads.
         */
        const val EXTRA_WEB_URL = "extra_google_pay_web_url"
        const val EXTRA_SESSION_ID = "extra_web_checkout_session_id"

        fun start(activity: Activity, url: String, sessionId: String) {
            // The intent carries only the two extras and adds no launch flags.
            val intent = Intent(activity, WebCheckoutWebActivity::class.java).apply {
                putExtra(EXTRA_WEB_URL, url)
                putExtra(EXTRA_SESSION_ID, sessionId)
            }
            activity.startActivity(intent)
        }
    }

}
