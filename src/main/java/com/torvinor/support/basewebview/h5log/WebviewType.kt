package com.torvinor.support.basewebview.h5log

/**
 * Which kind of web view a web view report comes from.
 */
enum class WebviewType {
    WEBVIEW_TYPE_ACTIVITY
}
