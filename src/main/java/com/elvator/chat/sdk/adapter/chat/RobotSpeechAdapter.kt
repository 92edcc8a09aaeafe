/*
 * Shows each suggested question's name as one text row.
 */
package com.elvator.chat.sdk.adapter.chat

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.elvator.chat.sdk.R
import com.elvator.chat.sdk.bean.SpeechItem

/**
 * 机器人推荐的问题
 */
class RobotSpeechAdapter : BaseQuickAdapter<SpeechItem, BaseViewHolder>(R.layout.star_item_text) {

    override fun convert(holder: BaseViewHolder, item: SpeechItem) {
        holder.setText(R.id.tv_text, item.name)
    }
}
