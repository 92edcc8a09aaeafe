/*
 * Stores the application as INSTANT in onCreate; because INSTANT is lateinit, reading it before
 * then throws.
 */
package com.elvator.chat.sdk

import android.app.Application
import android.content.Context

/**
 * 聊天 SDK 的 Application，INSTANT 为全局 Context
 */
open class ChatApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        INSTANT = this
    }

    companion object {
        lateinit var INSTANT: Context
    }
}
