/*
 * Lists a flow's options. Tapping one while status is not 2 posts a player_flow SpeechItem to
 * liveDataSpeech, carrying the option name and the message id, and NewChatActivity sends it as a
 * text message. setStatus writes the new status into both the adapter and the given WebInfoBean.
 */
package com.elvator.chat.sdk.adapter.chat

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.elvator.chat.sdk.R
import com.elvator.chat.sdk.bean.FlowOutput
import com.elvator.chat.sdk.bean.SpeechItem
import com.elvator.chat.sdk.bean.WebInfoBean
import com.elvator.chat.sdk.vm.ChatViewModel

/**
 * 自动化流程的选项；status 为 2 时流程已结束，选项不可点。点选的选项作为玩家消息发出
 */
class AutoFlowAdapter(private val viewModel: ChatViewModel?, private val messageId: String,
                      private val webInfoBean: WebInfoBean, private var status: Int?) :
    BaseQuickAdapter<FlowOutput, BaseViewHolder>(R.layout.star_item_text) {

    init {
        setOnItemClickListener { _, _, position ->
            if (status != 2) {
                viewModel?.liveDataSpeech?.postValue(SpeechItem("player_flow", getItem(position).name, flow_id = messageId))
            }
        }
    }

    fun setStatus(status: Int) {
        this.status = status
        webInfoBean.status = status
    }

    override fun convert(holder: BaseViewHolder, item: FlowOutput) {
        holder.setText(R.id.tv_text, item.name)
        // Status 2 disables each row and dims it to 40% alpha. setStatus does not notify, so rows
        // already drawn change only when they are rebound.
        holder.itemView.isEnabled = status != 2
        holder.itemView.alpha = if (status == 2) 0.4f else 1f
    }
}
