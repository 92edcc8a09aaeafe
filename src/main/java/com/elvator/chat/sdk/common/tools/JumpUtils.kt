/*
 * Opens a url from the application context. Type 0 sends an ACTION_VIEW intent to whichever app
 * handles the url; any other type opens it in PublicWebActivity with no title.
 */
package com.elvator.chat.sdk.common.tools

import android.content.Intent
import android.net.Uri
import com.elvator.chat.sdk.ChatApplication
import com.elvator.chat.sdk.common.page.PublicWebActivity

/**
 * 打开链接：0 外部浏览器，其它在应用内网页打开
 */
object JumpUtils {

    fun jump(type: Int, url: String) {
        val context = ChatApplication.INSTANT
        if (type == 0) {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } else {
            PublicWebActivity.start(context, url, null)
        }
    }
}
