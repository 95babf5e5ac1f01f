package com.torvinor.support.basewebview.js;

import android.webkit.WebView;

import com.torvinor.support.basewebview.h5log.WebviewType;

import org.json.JSONObject;

/**
 * One method of the page's JS bridge: called with the page's WebView, the call's parameters, the
 * page's callback name, the web view type and the method name. Each page gets its own clone.
 */
public interface BaseBridge extends Cloneable {
    void invoke(WebView webView, JSONObject params, String jsCallback, WebviewType webviewType, String method);

    BaseBridge clone();
}
