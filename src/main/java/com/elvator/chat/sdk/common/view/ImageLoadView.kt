/*
 * Stacks a full-size ImageView under a centered ProgressBar in a FrameLayout; GlideUtils.imgLoad
 * shows and hides the bar around each load.
 */
package com.elvator.chat.sdk.common.view

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar

/**
 * 图片与加载中的进度条
 */
class ImageLoadView(context: Context) : FrameLayout(context) {

    val imageView = ImageView(context)

    val progressBar = ProgressBar(context)

    init {
        // Added first, so the progress bar added next draws on top of the image.
        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(progressBar, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }
}
