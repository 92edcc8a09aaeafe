package com.elvator.chat.sdk.common.listener

import com.elvator.chat.sdk.common.view.MyWebView

/**
 * 网页消息的 JS 请求：key 为动作，value 为参数，callback 为回传结果的 JS 函数名
 */
interface JsCallback {
    /**
     * Called on the JavaScript bridge thread, not the main thread. The callback may be null.
     */
    fun jsCallback(webView: MyWebView, key: Int, value: Any, callback: String?)
}
