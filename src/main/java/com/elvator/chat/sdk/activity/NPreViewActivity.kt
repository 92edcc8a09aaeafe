package com.elvator.chat.sdk.activity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.elvator.chat.sdk.R
import com.elvator.chat.sdk.bean.ImgListBean
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * 图片与视频大图翻页浏览，从 index 开始；点视频用系统播放器播放
 */
class NPreViewActivity : AppCompatActivity() {

    lateinit var pager: ViewPager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val list: List<ImgListBean> = Gson().fromJson(intent.getStringExtra(EXTRA_LIST),
            object : TypeToken<List<ImgListBean>>() {}.type)
        pager = ViewPager(this)
        pager.adapter = object : PagerAdapter() {
            override fun getCount() = list.size

            // Each page's key is the ImageView itself, so keys are compared by identity.
            override fun isViewFromObject(view: View, obj: Any) = view === obj

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val bean = list[position]
                val image = ImageView(this@NPreViewActivity)
                Glide.with(image).load(bean.imgPath).placeholder(R.mipmap.star_ic_img_placeholder).into(image)
                if (bean.imgType == 1) image.setOnClickListener {
                    startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(bean.videoUrl), "video/*"))
                }
                container.addView(image)
                return image
            }

            // Removes the same view that instantiateItem added.
            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) = container.removeView(obj as View)
        }
        setContentView(pager)
        // A negative index is raised to 0; an index past the end is clamped by ViewPager to the
        // last page.
        pager.currentItem = intent.getIntExtra(EXTRA_INDEX, 0).coerceAtLeast(0)
    }

    companion object {
        const val EXTRA_INDEX = "index"
        const val EXTRA_LIST = "img_list"

        fun start(context: Context, index: Int, imgListJson: String) {
            // NEW_TASK lets a non-activity context, such as the application, start the screen.
            context.startActivity(Intent(context, NPreViewActivity::class.java).putExtra(EXTRA_INDEX, index)
                .putExtra(EXTRA_LIST, imgListJson).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
