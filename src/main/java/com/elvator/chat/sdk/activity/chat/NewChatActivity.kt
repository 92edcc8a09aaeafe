/*
 * Runs the customer-service chat screen. It loads the session, connects the socket with the
 * session id, then shows the sorted history. Socket pushes, typed text, robot suggestions and
 * picked media all go through show(), the only place that changes the adapter. show() replaces or
 * appends by message_id, removes withdrawn messages (type 16), records the session-end seq and
 * sends read receipts. ChatAdapter picks a view type from msg_type and sender and hands most
 * binding to ChatControl. onDestroy clears the socket listener and closes the socket.
 */
package com.elvator.chat.sdk.activity.chat

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.elvator.chat.sdk.Constants
import com.elvator.chat.sdk.R
import com.elvator.chat.sdk.StarChatUtil
import com.elvator.chat.sdk.common.listener.MsgOnLongCallback
import com.elvator.chat.sdk.common.tools.GlideUtils
import com.elvator.chat.sdk.common.tools.MConstant
import com.elvator.chat.sdk.control.ChatControl
import com.elvator.chat.sdk.entity.Message
import com.elvator.chat.sdk.listener.Callback
import com.elvator.chat.sdk.socket.SocketUtil
import com.elvator.chat.sdk.utils.Util
import com.elvator.chat.sdk.vm.ChatViewModel
import java.io.File
import java.util.LinkedList
import java.util.UUID

/**
 * 客服聊天界面：打开会话，显示历史与新消息（各类消息经 ChatControl 绑定），发送文字、图片、视频与机器人推荐，
 * 撤回、重发、已读回执
 */
class NewChatActivity : AppCompatActivity() {

    lateinit var viewModel: ChatViewModel
    lateinit var control: ChatControl
    /**
     * Its data list is what show() searches by message_id, and callers outside the activity can
     * read it.
     */
    val adapter = ChatAdapter()
    private lateinit var socket: SocketUtil

    /** 会话结束消息的 seq */
    var sessionEndSeq: Long? = null

    /**
     * Read anew on each access, so it follows MConstant.cusResultBean and is null while that is
     * null.
     */
    private val sessionId get() = MConstant.cusResultBean?.session_id

    /** 拍摄或选择的媒体：上传后发送 */
    private val mediaCallback = Callback { msg ->
        show(msg)
        // The message is shown first in its loading state, then its file is uploaded, using
        // image_path if set and video_path otherwise. A null URL marks it failed and shows it
        // again, replacing the same row by message_id.
        viewModel.uploadMedia(File(msg.image_path ?: msg.video_path)) { url ->
            if (url == null) {
                show(msg.apply { msg_status = Constants.SEND_MESSAGE_FAILED })
            } else {
                // The URL goes into the field that matches the uploaded path, then the message is
                // sent over the socket.
                if (msg.image_path != null) msg.image_url = url else msg.video_url = url
                socket.sendMessage(msg, 1, msg)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.star_activity_chat)
        // ViewModelProvider keeps one ChatViewModel per activity across configuration changes.
        viewModel = ViewModelProvider(this)[ChatViewModel::class.java]
        control = ChatControl(this, viewModel)
        control.setRobotAvatarAndNickName(null, null)
        // Long-press type 0 leads to the withdraw offer; other types are ignored here.
        control.setMsgOnLongCallback(object : MsgOnLongCallback {
            override fun back(type: Int, view: View, message: Message, text: String?) {
                if (type == 0) offerWithdraw(message)
            }
        })
        findViewById<RecyclerView>(R.id.rv_chat).apply {
            layoutManager = LinearLayoutManager(this@NewChatActivity)
            adapter = this@NewChatActivity.adapter
        }
        socket = SocketUtil.getInstance(this)
        // Each socket message goes through show(); onDestroy clears this so a destroyed screen is
        // not updated.
        socket.onMessage = { show(it) }
        // A suggestion or flow option posted to liveDataSpeech (as AutoFlowAdapter does) is sent
        // as the player's text message, empty when its text is null.
        viewModel.liveDataSpeech.observe(this) { send(newMessage(it.text ?: "")) }
        val edit = findViewById<EditText>(R.id.edit_msg)
        // Blank input sends nothing, but the field is cleared either way.
        findViewById<View>(R.id.btn_send).setOnClickListener {
            if (edit.text.isNotBlank()) send(newMessage(edit.text.toString()))
            edit.setText("")
        }
        // Camera and photo both start from a blank message template, handed with mediaCallback to
        // ChatControl.
        findViewById<View>(R.id.img_camera).setOnClickListener { control.openCamera(this, newMessage(""), mediaCallback) }
        findViewById<View>(R.id.img_photo).setOnClickListener { control.openPhoto(this, newMessage(""), mediaCallback) }
        // The socket connects and history loads only after a successful session load; on failure
        // nothing more happens.
        viewModel.loadSession { ok ->
            if (ok) {
                socket.connect(sessionId)
                viewModel.loadHistory { list ->
                    val history = LinkedList(list.sortedBy { if (it.seq > 0) it.seq else it.presetSeq })
                    control.updateHistoryMsgStatus(history).forEach { show(it) }
                }
            }
        }
    }

    override fun onDestroy() {
        // The listener is cleared before close, so nothing reaches a destroyed screen.
        socket.onMessage = null
        socket.close()
        super.onDestroy()
    }

    /** 长按自己的消息：可撤回时给出撤回 */
    private fun offerWithdraw(message: Message) {
        // Withdraw is offered only when ChatControl allows it for this message, given the current
        // session-end seq.
        if (control.isPermitWithdraw(message, sessionEndSeq)) {
            AlertDialog.Builder(this).setItems(arrayOf(getString(R.string.str_withdraw))) { _, _ ->
                control.msgWithdraw(message)
            }.show()
        }
    }

    private fun newMessage(text: String) = Message().apply {
        // A hash of the session id plus a random UUID gives each new message a fresh id; later
        // updates with that id replace its row.
        message_id = Util.hashKeyForDisk(sessionId + UUID.randomUUID())
        chatId = viewModel.chatId
        msg_type = MSG_TEXT
        sender = sessionId
        content = text
        contentTxt = text
        // Computed from the rows already shown, so an unsent message has an order before the
        // server gives it a seq.
        presetSeq = control.getPresetSeq(adapter.data)
        // Integer division by 1000, e.g. 123456 gives 123; createTime copies the same value.
        sendTime = MConstant.currentUtcTime / 1000
        createTime = sendTime
        msg_status = Constants.SEND_MESSAGE_LOADING
    }

    private fun send(message: Message) {
        // Shown before sending, so the loading row appears at once; later status updates replace
        // it by message_id.
        show(message)
        socket.sendMessage(message, 1, message)
    }

    /** 新消息加入列表，已有的更新；撤回的移除；对方的新消息发送已读回执 */
    fun show(message: Message) {
        // A session-end message is never listed. It records its seq, used for withdraw checks and
        // flow binding, and flags that a new session must be built.
        if (message.msg_type == MSG_SESSION_END) {
            sessionEndSeq = message.seq
            StarChatUtil.getInstance().isNeed_build_new_custom = true
            return
        }
        // A linear search; message_id is what ties the loading, success and failure versions of
        // one message together.
        val index = adapter.data.indexOfFirst { it.message_id == message.message_id }
        when {
            // Type 16 removes the row with the same id and does nothing if there is none. Any
            // other known id replaces its row, and a new id is appended at the end without
            // re-sorting.
            message.msg_type == 16 -> if (index >= 0) adapter.removeAt(index)
            index >= 0 -> adapter.setData(index, message)
            else -> adapter.addData(message)
        }
        // After every change, all messages from others with read_num 0 and a seq above 0 go to
        // ChatControl. The same message is passed again on later calls until its read_num changes.
        control.sendReadReceiveMsg(adapter.data.filter { it.sender != sessionId && it.read_num == 0 && it.seq > 0 })
    }

    /**
     * Layout id 0 is passed because onCreateDefViewHolder supplies each view type's layout.
     */
    inner class ChatAdapter : BaseQuickAdapter<Message, BaseViewHolder>(0) {

        override fun getDefItemViewType(position: Int): Int {
            // The order of checks decides. A type 7 evaluate message, or type 18, is COMMENT
            // before type 7 becomes SERVICE. Robot types come before the sender test, so a type 7
            // message from the player still shows as SERVICE.
            val item = data[position]
            return when {
                item.msg_type == 7 && "evaluate" == item.msgContentBean?.type || item.msg_type == 18 -> COMMENT
                item.msg_type == 7 || item.msg_type == 13 -> SERVICE
                item.msg_type == MSG_FLOW -> FLOW
                item.msg_type == MSG_WEB -> WEB
                item.msg_type == MSG_SPEECH -> SPEECH
                item.msg_type == MSG_ANSWER -> ANSWER
                item.sender == sessionId -> OWN
                else -> OTHER
            }
        }

        override fun onCreateDefViewHolder(parent: ViewGroup, viewType: Int) = createBaseViewHolder(parent,
            when (viewType) {
                // Comment rows have their own layout, the three bubble types share one, and the
                // four robot types share another.
                COMMENT -> R.layout.star_item_chat_comment
                OWN, OTHER, SERVICE -> R.layout.star_item_chat_msg
                else -> R.layout.star_item_chat_robot
            })

        override fun convert(holder: BaseViewHolder, item: Message) {
            val position = holder.adapterPosition
            val type = holder.itemViewType
            when (type) {
                // Comment rows return here, so addPromptTimeView never runs for them.
                COMMENT -> return control.bindCommentData(holder, item, data)
                OWN, OTHER, SERVICE -> bindMessage(holder, item)
                else -> {
                    // The robot layout holds four sections and only this type's stays visible;
                    // e.g. FLOW hides the web, speech and like sections.
                    holder.setGone(R.id.layout_msg_content, type != FLOW).setGone(R.id.layout_web, type != WEB)
                        .setGone(R.id.layout_speech, type != SPEECH).setGone(R.id.layout_like, type != ANSWER)
                    when (type) {
                        FLOW -> control.bindAutomateFlowMsg(holder, item, sessionEndSeq)
                        WEB -> control.bindWebViewData(this@NewChatActivity, holder, item)
                        SPEECH -> control.bindRobotSpeech(holder, item)
                        else -> control.bindRobotSpeechNodeLike(holder, item)
                    }
                }
            }
            control.addPromptTimeView(holder, data, position)
        }

        private fun bindMessage(holder: BaseViewHolder, item: Message) {
            // Own messages hide the avatar and nickname; others load headUrl through GlideUtils
            // with star_robot_header passed in.
            val own = holder.itemViewType == OWN
            holder.setGone(R.id.img_caver, own).setGone(R.id.tv_nickName, own).setText(R.id.tv_nickName, item.name)
            if (!own) GlideUtils.load(this@NewChatActivity, holder.getView(R.id.img_caver), item.headUrl, 4f,
                R.mipmap.star_robot_header)
            val content = holder.getView<LinearLayout>(R.id.layout_content)
            // A recycled holder keeps the old child views, so the container is emptied before each
            // bind.
            content.removeAllViews()
            when {
                holder.itemViewType == SERVICE -> control.bindingServiceData(holder, item)
                // contentType 2 or 3 goes to the rich-text parser; only an own message with
                // contentType 2 passes true.
                item.contentType == 2 || item.contentType == 3 ->
                    control.analysisRichText(data, item, content, own && item.contentType == 2)
                else -> content.addView(TextView(this@NewChatActivity).apply {
                    text = item.content
                    setOnLongClickListener { offerWithdraw(item); true }
                })
            }
            control.setMessageStatus(holder, item)
            // The listener is set again on every bind, so it holds the current item; only a failed
            // own message is resent.
            if (own) holder.getView<ImageView>(R.id.img_status).setOnClickListener {
                if (item.msg_status == Constants.SEND_MESSAGE_FAILED) control.resendMsg(holder, item)
            }
        }

        override fun onViewAttachedToWindow(holder: BaseViewHolder) {
            super.onViewAttachedToWindow(holder)
            // adapterPosition is -1 once the row is gone, so the check keeps data from being
            // indexed with it.
            if (holder.itemViewType == COMMENT && holder.adapterPosition >= 0) {
                control.commentViewToWindow(holder, data[holder.adapterPosition])
            }
        }

        override fun onViewDetachedFromWindow(holder: BaseViewHolder) {
            if (holder.itemViewType == COMMENT && holder.adapterPosition >= 0) {
                control.commentViewDetachedFromWindow(holder, data[holder.adapterPosition])
            }
            // Here super runs after the comment hook, the reverse of the attach order.
            super.onViewDetachedFromWindow(holder)
        }
    }

    companion object {
        /** 玩家文字消息 */
        const val MSG_TEXT = 1

        /** 机器人消息：自动化流程、网页、推荐问题、可赞可踩的回答 */
        const val MSG_FLOW = 30
        /**
         * Robot message types, bound by ChatControl in the robot layout.
         */
        const val MSG_WEB = 31
        const val MSG_SPEECH = 32
        const val MSG_ANSWER = 33

        /** 会话结束 */
        const val MSG_SESSION_END = 34

        /**
         * View types for ChatAdapter, chosen in getDefItemViewType; they need only be distinct.
         */
        const val OWN = 0
        const val OTHER = 1
        const val SERVICE = 2
        const val COMMENT = 3
        const val FLOW = 4
        const val WEB = 5
        const val SPEECH = 6
        const val ANSWER = 7
    }
}
