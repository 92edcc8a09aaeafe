package com.elvator.chat.sdk.common.tools

import com.elvator.chat.sdk.bean.AppConfigBean
import com.elvator.chat.sdk.bean.CusResultBean

/**
 * 当前会话的状态
 */
object MConstant {

    var appConfigBean: AppConfigBean? = null

    var cusResultBean: CusResultBean? = null

    /** 服务端时间与本机时间之差，毫秒 */
    var serverTimeOffset = 0L

    /** 当前 UTC 时间（与服务端同步），毫秒 */
    val currentUtcTime: Long get() = System.currentTimeMillis() + serverTimeOffset

    /** 界面语言，阿拉伯语等从右向左排列 */
    var LANGUAGE_CODE = "en"
}
