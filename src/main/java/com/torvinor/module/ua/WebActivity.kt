/*
 * Picks the page address from the agreement_type extra and logs it. It then shows a close button
 * above a WebView that takes the rest of the screen.
 */
package com.torvinor.module.ua

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import com.torvinor.framework.utils.ComboLog
import com.torvinor.module.ua.constants.UAi18n

/**
 * Shows one agreement page (Int extra agreement_type: 1 user agreement, 2 privacy, 4 minors,
 * 5 third-party privacy) at the address UAModule gives for it, with a button that closes it.
 */
class WebActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without the extra, the type is 1.
        val type = intent.getIntExtra(EXTRA_AGREEMENT_TYPE, 1)
        // Any type not listed here, 1 included, gets the user agreement address.
        val url = when (type) {
            2 -> UAModule.getCurrentPrivacyAgreementUrl()
            4 -> UAModule.getCurrentMinorsAgreementUrl()
            5 -> UAModule.getCurrentThirdPartyAgreementUrl()
            else -> UAModule.getCurrentUserAgreementUrl()
        }
        ComboLog.i("agreement page $type: $url")
        val webView = WebView(this).apply {
            id = R.id.web_user_agreement
            // With a WebViewClient set, links on the page open in this WebView rather than being
            // handed to another app.
            webViewClient = WebViewClient()
            loadUrl(url)
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(Button(context).apply {
                id = R.id.button_user_agreement_web_close
                text = UAStrings.get(UAi18n.CANCEL)
                gravity = Gravity.CENTER
                // Closes only this page.
                setOnClickListener { finish() }
            })
            // Zero height with weight 1 lets the WebView fill all the height the button leaves.
            addView(webView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        })
    }

    companion object {
        const val EXTRA_AGREEMENT_TYPE = "agreement_type"
    }
}
