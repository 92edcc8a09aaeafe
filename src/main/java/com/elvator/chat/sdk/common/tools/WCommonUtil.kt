/*
 * Text helpers for the chat screens. They cover a tagged debug log, turning HTML into styled text
 * for TextViews with optional clickable links, and trimming leading and trailing newlines. They
 * also check numbers, format dates and parse JSON leniently. A top-level helper beside them shows
 * a short toast.
 */
package com.elvator.chat.sdk.common.tools

import android.content.Context
import android.text.Html
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.util.Log
import android.widget.TextView
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

object WCommonUtil {

    fun wLog(msg: String) {
        Log.d("StarChatSdk", msg)
    }

    /** html 转富文本，图片成为占位符 \uFFFC */
    fun htmlToString(html: String?): CharSequence? =
        if (html == null) null else Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)

    /** html 显示到 TextView，linkClick 为 true 时链接可点 */
    fun htmlToString(textView: TextView, html: String?, linkClick: Boolean) {
        // A null html becomes empty text, so the view is cleared rather than left unchanged.
        textView.text = htmlToString(html ?: "")
        if (linkClick) textView.movementMethod = LinkMovementMethod.getInstance()
    }

    /** 去掉首尾的换行 */
    fun removeStartEndLineWrap(text: CharSequence?): CharSequence {
        if (text == null) return ""
        var start = 0
        var end = text.length
        // Both loops stop when start meets end, so an input made only of newlines yields an empty
        // sequence.
        while (start < end && text[start] == '\n') start++
        while (end > start && text[end - 1] == '\n') end--
        return text.subSequence(start, end)
    }

    /**
     * Anything Kotlin parses as a Float counts: "3.5" and "1e3" pass, "abc" does not.
     */
    fun isNumeric(s: String): Boolean = s.toFloatOrNull() != null

    fun addHyperlinkClick(textView: TextView, text: CharSequence?) {
        textView.text = text
        // Links become clickable only when the text carries spans; plain Strings leave the
        // movement method as it was.
        if (text is Spanned) textView.movementMethod = LinkMovementMethod.getInstance()
    }

    /** UTC 毫秒转本地时间 */
    fun convertUtcToLocal(utcMillis: Long, pattern: String): String? =
        SimpleDateFormat(pattern, Locale.getDefault()).format(Date(utcMillis))

    fun toJSONObject(json: String?): JSONObject? = try {
        // Null or malformed input returns null instead of throwing.
        JSONObject(json ?: "")
    } catch (e: Exception) {
        null
    }
}

fun toast(msg: String, context: Context) {
    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
}
