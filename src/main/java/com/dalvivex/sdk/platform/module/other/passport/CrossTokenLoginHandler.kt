package com.dalvivex.sdk.platform.module.other.passport

import android.net.Uri
import com.landaRen.sdk.webview.MiHoYoWebview
import com.landaRen.support.utils.LogUtils
import com.landaren.platform.account.oversea.sdk.PorteOSNonUI
import com.landaren.platform.utilities.URLUtils
import com.torvinor.openapi.ComboApplication

/**
 * Opens a passport page with the player's login: the login cookies of a token exchange are set
 * for the page, which then opens in the game web view "open_url_with_login_status" (the game is
 * told when it closes). Without the cookies (token refused, server unreachable) the page opens
 * all the same and asks for the login itself.
 */
internal object CrossTokenLoginHandler {

    const val WEB_VIEW_NAME = "open_url_with_login_status"

    fun openUrlWithLoginStatus(url: String, realNameStatus: String) {
        val pageUrl = Uri.parse(url).buildUpon().appendQueryParameter("real_name_status", realNameStatus).build().toString()
        val open = { open(pageUrl) }
        PorteOSNonUI.exchangeTokens(
            listOf(PorteOSNonUI.TOKEN_TYPE_COOKIE),
            LoadCookieTokenCallback(
                url = pageUrl,
                whitelistOption = URLUtils.Options(setOf("landador.com"), URLUtils.WhitelistMode.PreferRoot),
                success = open,
                tokenInvalid = open,
                failed = open,
            )
        )
    }

    private fun open(url: String) {
        LogUtils.d("open $url with login status")
        MiHoYoWebview.close(WEB_VIEW_NAME)
        MiHoYoWebview.init(ComboApplication.getCurrentActivity() ?: ComboApplication.getContext(), WEB_VIEW_NAME)
        MiHoYoWebview.load(WEB_VIEW_NAME, url)
        MiHoYoWebview.show(WEB_VIEW_NAME)
    }
}
