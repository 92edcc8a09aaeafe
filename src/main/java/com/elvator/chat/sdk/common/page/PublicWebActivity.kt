/*
 * Shows a page in a full-screen MyWebView. The address and the title-bar text come from the Intent
 * extras that start() fills in.
 */
package com.elvator.chat.sdk.common.page

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.elvator.chat.sdk.common.view.MyWebView

/**
 * 通用网页（表单、工单、评价），标题显示在标题栏
 */
class PublicWebActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing title extra gives an empty title rather than null.
        title = intent.getStringExtra(EXTRA_TITLE) ?: ""
        val webView = MyWebView(this)
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.webViewClient = WebViewClient()
        setContentView(webView)
        // With no url extra nothing is loaded and the page stays blank.
        intent.getStringExtra(EXTRA_URL)?.let { webView.loadUrl(it) }
    }

    companion object {
        const val EXTRA_URL = "url"
        const val EXTRA_TITLE = "title"

        fun start(context: Context, url: String?, title: String?) {
            // FLAG_ACTIVITY_NEW_TASK lets callers pass a non-Activity context, such as the
            // application context JumpUtils uses.
            context.startActivity(Intent(context, PublicWebActivity::class.java).putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_TITLE, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
