/*
 * Lets callers pass a lambda; mediaResult calls it with the filled message.
 */
package com.elvator.chat.sdk.listener

import com.elvator.chat.sdk.entity.Message

/**
 * 拍摄或选择的图片、视频已填入消息，交给聊天界面发送
 */
fun interface Callback {
    fun onMediaMessage(message: Message)
}
