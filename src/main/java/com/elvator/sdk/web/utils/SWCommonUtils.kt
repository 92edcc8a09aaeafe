/*
 * Writes Logcat entries under one tag. Debug lines appear only in debug mode, and errors also
 * appear when a caller forces them.
 */
package com.elvator.sdk.web.utils

import android.util.Log

object SWCommonUtils {

    private const val TAG = "StarWebSdk"

    /** setDeBug 打开后输出全部日志 */
    var isDebug = false

    fun wLog(msg: String) {
        if (isDebug) Log.d(TAG, msg)
    }

    /** isShow 为 true 时非调试模式也输出 */
    fun okLogE(msg: String, isShow: Boolean = false) {
        if (isDebug || isShow) Log.e(TAG, msg)
    }
}
