package com.landaRen.sdk.webview.framework

import com.landaRen.sdk.webview.common.view.ContentWebView

/**
 * A web view that the game made under a name, kept between its shows.
 */
class ContentWebViewHolder(val contentWebView: ContentWebView)
