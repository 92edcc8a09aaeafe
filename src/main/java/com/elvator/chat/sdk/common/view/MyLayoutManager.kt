package com.elvator.chat.sdk.common.view

import android.text.TextUtils
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import java.util.Locale

/**
 * 评价标签横向排列，从右向左书写的语言反向排列
 */
class MyLayoutManager(languageCode: String) : LinearLayoutManager(null, HORIZONTAL,
    TextUtils.getLayoutDirectionFromLocale(Locale(languageCode)) == View.LAYOUT_DIRECTION_RTL)
