/*
 * Loads images with Glide into a plain ImageView or into an ImageLoadView, using one drawable as
 * both placeholder and error image. The corner radius is given in dp and converted through
 * ScreenUtils. A positive pixel radius adds a center crop followed by rounding; otherwise the
 * image loads untransformed. The ImageLoadView variant also shows its spinner until Glide reports
 * success or failure.
 */
package com.elvator.chat.sdk.common.tools

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.elvator.chat.sdk.common.view.ImageLoadView

object GlideUtils {

    /** 圆角（dp）加载，失败与加载中显示 placeholder */
    fun load(context: Context, imgView: ImageView, url: String?, corner: Float, placeholder: Int) {
        val request = Glide.with(context).load(url).placeholder(placeholder).error(placeholder)
        // A corner of 0 dp gives 0 px and skips rounding. 8 dp at density 2.0 gives 16 + 0.5,
        // truncated to 16 px.
        val radius = ScreenUtils.dp2px(context, corner)
        // CenterCrop runs before RoundedCorners, so the corners are cut on the cropped bitmap that
        // fills the view.
        if (radius > 0) request.transform(CenterCrop(), RoundedCorners(radius)).into(imgView) else request.into(imgView)
    }

    /** 加载到 ImageLoadView，加载中显示它的进度条 */
    fun imgLoad(view: ImageLoadView, url: String?, corner: Float, placeholder: Int) {
        // The spinner is shown before the request starts, and only the listener below hides it
        // again.
        view.progressBar.visibility = android.view.View.VISIBLE
        val request = Glide.with(view.context).load(url).placeholder(placeholder).error(placeholder)
            .listener(object : RequestListener<Drawable> {
                // Returning false lets Glide go on to show the error drawable or the image itself;
                // the listener only hides the spinner.
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, first: Boolean) =
                    false.also { view.progressBar.visibility = android.view.View.GONE }

                override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?,
                                             dataSource: DataSource, first: Boolean) =
                    false.also { view.progressBar.visibility = android.view.View.GONE }
            })
        val radius = ScreenUtils.dp2px(view.context, corner)
        if (radius > 0) request.transform(CenterCrop(), RoundedCorners(radius)).into(view.imageView)
        else request.into(view.imageView)
    }
}
