/*
 * One lazily created shared instance; NewChatActivity sets the flag when a session-end message
 * arrives.
 */
package com.elvator.chat.sdk

/**
 * 会话状态
 */
class StarChatUtil private constructor() {

    /** 会话已结束，下一条消息需要新建客服会话（此时不能撤回） */
    var isNeed_build_new_custom = false

    companion object {
        private val util by lazy { StarChatUtil() }

        fun getInstance() = util
    }
}
