package com.dalvivex.sdk.platform.module.other.passport

import android.content.Intent
import androidx.core.net.toUri
import com.torvinor.framework.utils.ComboLog
import com.torvinor.module.passport.platform.os.abtest.ABJpAndKrVerifyConfigEntity
import com.torvinor.module.passport.platform.os.abtest.ABTestHandler
import com.torvinor.openapi.ComboApplication
import com.landaRen.support.utils.LogUtils
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.landaren.platform.account.oversea.sdk.PorteOSNonUI
import com.landaren.platform.utilities.LogRetentionHelper
import com.landaren.platform.utilities.URLUtils
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.constants.MDKOverSeaDomain
import com.dalvivex.sdk.platform.module.pay.agegate.PaymentAgeGateWebContext
import com.dalvivex.sdk.platform.module.web.WebManager

internal object VerifyWebManager {
    // auto add runtime director. Edit begin
    // *** DO NOT EDIT THIS CODE ***
    @JvmField
    var m__m: RuntimeDirector? = null
    // auto add runtime director. Edit end

    fun openJapanPayLimitWeb(
        callback: (LoadWebAction) -> Unit,
    ) {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(0)) {
            runtimeDirector.invocationDispatch(
                0,
                this,
                callback
            )
            return
        }
        if (openPassportVerifyABTest()) {
            // 走登录态穿透
            val url = MDKOverSeaDomain.getPayLimitPassportUrl()
            loadCookieToken(
                url = url,
                success = JapanPayLimitPassportSuccess(url, callback),
                failed = PaymentAgeGateWebFailedTask(callback),
                tokenInvalid = PaymentAgeGateWebTokenInvalidTask(callback),
            )
        } else {
            val url = SdkConfig.getInstance().run {
                MDKOverSeaDomain.getPayLimitUrl(
                    uid = currentAccountEntity.uid,
                    token = currentAccountEntity.token,
                    lang = SdkConfig.getInstance().lang
                )
            }
            WebManager.getInstance()
                .load(url, null, null, 8, "")
            callback.invoke(LoadWebAction.LoadSuccess)
        }
    }

    fun openAgeAssuranceWeb(
        context: PaymentAgeGateWebContext,
        isActive: () -> Boolean,
        callback: (LoadWebAction) -> Unit,
    ) {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(1)) {
            runtimeDirector.invocationDispatch(
                1,
                this,
                context,
                isActive,
                callback,
            )
            return
        }
        openPaymentAgeGateWeb(
            url = MDKOverSeaDomain.getAgeAssuranceUrl(context.payload, context.ageGateType),
            isActive = isActive,
            callback = callback,
        )
    }

    fun openAgeAppealWeb(
        context: PaymentAgeGateWebContext,
        isActive: () -> Boolean,
        callback: (LoadWebAction) -> Unit,
    ) {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(2)) {
            runtimeDirector.invocationDispatch(
                2,
                this,
                context,
                isActive,
                callback,
            )
            return
        }
        openPaymentAgeGateWeb(
            url = MDKOverSeaDomain.getAgeAppealUrl(context.payload, context.ageGateType),
            isActive = isActive,
            callback = callback,
        )
    }

    private fun openPaymentAgeGateWeb(
        url: String,
        isActive: () -> Boolean,
        callback: (LoadWebAction) -> Unit,
    ) {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(3)) {
            runtimeDirector.invocationDispatch(
                3,
                this,
                url,
                isActive,
                callback,
            )
            return
        }
        runCatching {
            // Age Assurance/Appeal go through the same cookie-token pass-through before WebManager loads the URL.
            loadCookieToken(
                url = url,
                success = PaymentAgeGateWebLoadTask(
                    isActive = isActive,
                    url = url,
                    callback = callback,
                ),
                failed = PaymentAgeGateWebFailedTask(callback),
                tokenInvalid = PaymentAgeGateWebTokenInvalidTask(callback),
            )
        }.onFailure {
            LogUtils.e("prepare payment age gate web failed", it)
            callback.invoke(LoadWebAction.LoadFailed)
        }
    }

    fun openKoreaRealNameWeb(needGuardian: Boolean) {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(4)) {
            runtimeDirector.invocationDispatch(4, this, needGuardian)
            return
        }
        val tryPorteToken = openPassportVerifyABTest()
        ComboLog.i(
            "KR verification browser flow=${if (tryPorteToken) "passport" else "mdk"}, guardian=$needGuardian",
        )
        if (tryPorteToken) {
            val url = MDKOverSeaDomain.getKoreaRealNamePassportUrl(needGuardian)
            CrossTokenLoginHandler.openUrlWithLoginStatus(
                url = url,
                realNameStatus = "1",
            )
        } else {
            val account = SdkConfig.getInstance().currentAccountEntity
            val browserIntent = Intent().apply {
                action = Intent.ACTION_VIEW
                data = LogRetentionHelper.addLrsagQueryIfMinor(
                    MDKOverSeaDomain.getKoreaRealNameUrl(
                        uid = account.uid ?: "",
                        token = account.token,
                        // 韩国实名认证需要区分是否为监护人认证
                        needGuardian = needGuardian,
                    ),
                ).toUri()
            }
            val hasAvailableBrowser = browserIntent.resolveActivity(
                ComboApplication.getContext().packageManager,
            ) != null
            if (hasAvailableBrowser) {
                try {
                    ComboApplication.getCurrentActivity()!!.startActivity(browserIntent)
                    ComboLog.i("KR verification MDK browser launched")
                } catch (e: RuntimeException) {
                    ComboLog.i("KR verification MDK browser launch failed: ${e.javaClass.simpleName}")
                    throw e
                }
            } else {
                ComboLog.i("KR verification MDK browser unavailable")
            }
        }
    }

    private fun openPassportVerifyABTest(): Boolean {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(5)) {
            return runtimeDirector.invocationDispatch(5, this, *ArrayHelper.EMPTY) as Boolean
        }
        return ABTestHandler.jpAndKrVerifyTypeConfig?.verifyType !=
                ABJpAndKrVerifyConfigEntity.JpAndKrVerifyType.MDK
    }

    private fun loadCookieToken(
        url: String,
        success: () -> Unit,
        failed: () -> Unit,
        tokenInvalid: () -> Unit,
    ) {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(6)) {
            runtimeDirector.invocationDispatch(
                6,
                this,
                url,
                success,
                failed,
                tokenInvalid,
            )
            return
        }
        // Whitelist landador.com (root preferred) for the exchanged cookie tokens
        val whitelistOption = URLUtils.Options(
            hosts = setOf("landador.com"),
            whitelistMode = URLUtils.WhitelistMode.PreferRoot,
        )
        PorteOSNonUI.exchangeTokens(
            listOf(PorteOSNonUI.TOKEN_TYPE_COOKIE),
            LoadCookieTokenCallback(
                url = url,
                whitelistOption = whitelistOption,
                success = success,
                tokenInvalid = tokenInvalid,
                failed = failed,
            ),
        )
    }

    sealed interface LoadWebAction {
        object LoadSuccess : LoadWebAction
        object LoadFailed : LoadWebAction
        object TokenInvalid : LoadWebAction
    }
}
