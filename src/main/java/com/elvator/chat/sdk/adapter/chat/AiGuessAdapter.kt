/*
 * Shows one group of guessed questions per row, with the item names joined by newlines; a null
 * name becomes empty, and a null list leaves the text null.
 */
package com.elvator.chat.sdk.adapter.chat

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.elvator.chat.sdk.R
import com.elvator.chat.sdk.bean.GuessItem

/**
 * AI 猜你想问：每组显示其问题
 */
class AiGuessAdapter : BaseQuickAdapter<GuessItem, BaseViewHolder>(R.layout.star_item_text) {

    override fun convert(holder: BaseViewHolder, item: GuessItem) {
        holder.setText(R.id.tv_text, item.guess_you_want_item?.joinToString("\n") { it.name ?: "" })
    }
}
