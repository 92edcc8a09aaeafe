/*
 * Converts dp to pixels and reads the screen size from display metrics.
 */
package com.elvator.chat.sdk.common.tools

import android.content.Context

object ScreenUtils {

    /**
     * Adding 0.5 rounds to the nearest pixel: 1.5 dp at density 3 gives 4.5, then 5 px.
     */
    fun dp2px(context: Context, dp: Float): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()

    fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

    fun getScreenHeight(context: Context): Int = context.resources.displayMetrics.heightPixels
}
