/*
 * Lets a page's script close the payment age gate, but only when the call comes from the WebView
 * the bridge was built for. invoke first hands the call to m__m when it claims index 0, then
 * checks the WebView's identity, then queues onClose on the main thread. clone builds a copy that
 * keeps the same WebView and callback.
 */
package com.dalvivex.sdk.platform.common.js;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.torvinor.support.basewebview.h5log.WebviewType;
import com.torvinor.support.basewebview.js.BaseBridge;
import com.landaRen.support.utils.LogUtils;
import com.landaren.hotfix.runtime.helper.ArrayHelper;
import com.landaren.hotfix.runtime.patch.RuntimeDirector;

import org.json.JSONObject;

/**
 * Closes the current payment age-gate WebView and must stay isolated to its original page.
 */
public final class PaymentAgeGateCloseWebBridge implements BaseBridge {

    public static RuntimeDirector m__m;

    public final WebView originalWebView;

    public final Runnable onClose;

    public PaymentAgeGateCloseWebBridge(WebView originalWebView, Runnable onClose) {
        this.originalWebView = originalWebView;
        this.onClose = onClose;
    }

    @Override
    public void invoke(
        WebView webView,
        JSONObject params,
        String jsCallback,
        WebviewType webviewType,
        String method
    ) {
        RuntimeDirector runtimeDirector = m__m;
        if (runtimeDirector != null && runtimeDirector.isRedirect(0)) {
            runtimeDirector.invocationDispatch(0, this, webView, params, jsCallback, webviewType, method);
            return;
        }
        // Compared by reference, so calls from any other WebView are logged and dropped and
        // onClose does not run.
        if (originalWebView != webView) {
            LogUtils.w("Payment age gate closeWeb invoked from a different WebView");
            return;
        }
        // Posting to the main looper runs onClose on the UI thread whatever thread invoke was
        // called on, and invoke returns before it runs.
        new Handler(Looper.getMainLooper()).post(onClose);
    }

    @Override
    public BaseBridge clone() {
        RuntimeDirector runtimeDirector = m__m;
        if (runtimeDirector != null && runtimeDirector.isRedirect(1)) {
            return (BaseBridge) runtimeDirector.invocationDispatch(1, this, ArrayHelper.EMPTY);
        }
        // The copy shares the original WebView and callback, so it keeps the same one-page
        // restriction.
        return new PaymentAgeGateCloseWebBridge(originalWebView, onClose);
    }
}
