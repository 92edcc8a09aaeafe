/*
 * Shows comment tags. With type 1, every row is drawn selected and no click listener is set. With
 * any other type, a tap flips the tag's isCheck, redraws that row and passes the tag to listener.
 */
package com.elvator.chat.sdk.adapter.chat

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.elvator.chat.sdk.R
import com.elvator.chat.sdk.bean.CommentGlossaryBean

/**
 * 评价标签；type 为 1 时只展示已提交的标签，否则点击选中或取消并告诉 listener
 */
class CommentGlossaryAdapter(private val type: Int? = null, private val listener: ((CommentGlossaryBean) -> Unit)? = null) :
    BaseQuickAdapter<CommentGlossaryBean, BaseViewHolder>(R.layout.star_item_text) {

    init {
        if (type != 1) {
            setOnItemClickListener { _, _, position ->
                val bean = getItem(position)
                bean.isCheck = !bean.isCheck
                notifyItemChanged(position)
                listener?.invoke(bean)
            }
        }
    }

    override fun convert(holder: BaseViewHolder, item: CommentGlossaryBean) {
        holder.setText(R.id.tv_text, item.name)
        // With type 1, a tag whose isCheck is false still shows selected.
        holder.itemView.isSelected = type == 1 || item.isCheck
    }
}
