/*
 * Connects page script in a message WebView to the app: a tapped image opens in the previewer, and
 * action requests go to the JsCallback given at construction. The page also reports when it has
 * loaded, which hides the ProgressBar.
 */
package com.elvator.chat.sdk.common.listener

import android.view.View
import android.webkit.JavascriptInterface
import android.widget.ProgressBar
import com.elvator.chat.sdk.activity.NPreViewActivity
import com.elvator.chat.sdk.activity.chat.NewChatActivity
import com.elvator.chat.sdk.bean.ImgListBean
import com.elvator.chat.sdk.common.view.MyWebView
import com.elvator.chat.sdk.entity.Message
import com.google.gson.Gson

/**
 * 网页消息的 JS 桥（window.android）
 */
class MsgJavaScriptInterface(
    private val activity: NewChatActivity,
    private val webView: MyWebView,
    private val progressBar: ProgressBar,
    private val jsCallback: JsCallback,
    private val message: Message
) {

    /** 点击网页中的图片看大图 */
    @JavascriptInterface
    fun viewLargerPicture(src: String?, messageId: String?) {
        // The previewer receives a one-element JSON list of ImgListBean. A null messageId falls
        // back to this bridge's own message.
        NPreViewActivity.start(activity, 0, Gson().toJson(listOf(ImgListBean(src, msgId = messageId ?: message.message_id))))
    }

    /** 网页请求 App 处理 key 对应的动作，结果回调 callback */
    @JavascriptInterface
    fun postMessage(key: Int, value: String?, callback: String?) {
        // A null value is passed on as an empty string, so handlers never get null.
        jsCallback.jsCallback(webView, key, value ?: "", callback)
    }

    /** 网页加载完成 */
    @JavascriptInterface
    fun pageReady() {
        // JavascriptInterface methods run on a WebView background thread, so the view change is
        // posted to the UI thread.
        activity.runOnUiThread { progressBar.visibility = View.GONE }
    }
}
