/*
 * NewChatActivity gives new messages LOADING, and FAILED when a media upload returns no URL.
 */
package com.elvator.chat.sdk

/**
 * 消息发送状态 Message.msg_status（7、8 为服务端的已读类状态）
 */
object Constants {
    const val SEND_MESSAGE_LOADING = 1
    const val SEND_MESSAGE_SUCCESS = 2
    const val SEND_MESSAGE_FAILED = 3
    const val SEND_MESSAGE_TO_BE_SENT = 4
}
