/*
 * Small helpers for formatting durations, hex MD5 digests and hiding the soft keyboard.
 */
package com.elvator.chat.sdk.utils

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import java.security.MessageDigest

object Util {

    /** 秒转 mm:ss */
    fun second2Time(seconds: Int): String = "%02d:%02d".format(seconds / 60, seconds % 60)

    /**
     * Fractions are cut off: 125.9 seconds becomes 02:05.
     */
    fun second2Time(seconds: Double): String = second2Time(seconds.toInt())

    /** MD5 十六进制，用作新消息的 id */
    fun hashKeyForDisk(key: String): String =
        MessageDigest.getInstance("MD5").digest(key.toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * The view must be attached to a window; its token tells the input method whose keyboard to
     * hide.
     */
    fun hideKeyboard(view: View) {
        (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(view.windowToken, 0)
    }
}
