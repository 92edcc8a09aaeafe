/*
 * A WebView created with JavaScript and DOM storage enabled. Message pages with the window.android
 * bridge use it, and so does PublicWebActivity.
 */
package com.elvator.chat.sdk.common.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/**
 * 网页消息的 WebView，开启 JS
 */
@SuppressLint("SetJavaScriptEnabled")
class MyWebView(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {

    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
    }
}
