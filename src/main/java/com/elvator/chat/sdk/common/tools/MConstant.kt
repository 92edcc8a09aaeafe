/*
 * Process-wide session state. ChatViewModel.loadSession fills it, and the chat code reads it: app
 * configuration, session result, server clock offset and language.
 */
package com.elvator.chat.sdk.common.tools

import android.content.Context
import android.content.pm.PackageManager
import com.elvator.chat.sdk.bean.AppConfigBean
import com.elvator.chat.sdk.bean.CusResultBean

/**
 * 当前会话的状态
 */
object MConstant {

    /**
     * Stays null until a session loads; readers such as isShowReadStatusFactory fall back to their
     * defaults meanwhile.
     */
    var appConfigBean: AppConfigBean? = null

    var cusResultBean: CusResultBean? = null

    /** 服务端时间与本机时间之差，毫秒 */
    var serverTimeOffset = 0L

    /** 当前 UTC 时间（与服务端同步），毫秒 */
    val currentUtcTime: Long get() = System.currentTimeMillis() + serverTimeOffset

    /** 界面语言，阿拉伯语等从右向左排列 */
    var LANGUAGE_CODE = "en"

    /** 聊天服务地址：AndroidManifest 的 meta-data com.elvator.sdk.chat_url */
    fun serverUrl(context: Context): String = context.packageManager
        .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
        ?.getString("com.elvator.sdk.chat_url") ?: ""
}
