/*
 * Callback for a long-pressed message; callers may leave out text, which then arrives as null.
 */
package com.elvator.chat.sdk.common.listener

import android.view.View
import com.elvator.chat.sdk.entity.Message

/**
 * 长按消息：type 0 消息本身，1 引用的消息；text 为长按的文字
 */
interface MsgOnLongCallback {
    fun back(type: Int, view: View, message: Message, text: String? = null)
}
