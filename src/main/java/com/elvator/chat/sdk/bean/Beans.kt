/*
 * Data holders that Gson and the chat code fill from server messages and send back: rich-text
 * pieces, service and comment contents, control frames, robot suggestions and flows, and app
 * settings. Only two carry logic. MsgInfoBean builds withdraw and read-receipt frames from a
 * Message, and SpeechBean picks a different suggestion group on each call. TagNames lets
 * comment_list accept the other shape its key takes.
 */
package com.elvator.chat.sdk.bean

import com.elvator.chat.sdk.entity.Message
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.annotations.JsonAdapter
import java.lang.reflect.Type

/**
 * 富文本解析出的一个片段
 * imgType 0 图片，1 视频，2 文字，3 超链接
 */
data class ImgListBean(
    var imgPath: String?,
    var thumbPath: String? = null,
    var videoUrl: String? = null,
    var imgType: Int = 0,
    val msgId: String? = null,
    val contentAuthor: String? = null,
    val sendTime: Long = 0L,
    val headUrl: String? = null,
    @Transient val txtContentCharSequence: CharSequence? = null
) {
    /**
     * Declared in the body rather than the constructor, so the data class's equals, copy and
     * toString ignore these; txtContentCharSequence is transient, so Gson skips it.
     */
    var width = 0f
    var height = 0f
    var txtContent: String? = null

    /** 视频秒数 */
    var duration: String? = null

    /** 缩略图，没有时用原图 */
    val thumbUrl: String? get() = thumbPath ?: imgPath
    /**
     * Read-only views of width and height, which stay 0 until set.
     */
    val imgWidth: Float get() = width
    val imgHeight: Float get() = height
}

/**
 * 服务消息（表单、工单、邀评、评价）的内容，也是评价草稿
 */
class MsgContentBean {
    var type: String? = null
    var msg_type: String? = null
    var title: String? = null
    var url: String? = null
    var jump_url: String? = null
    var star: Int? = null
    var game_star: Int? = null
    var order_id: Int? = null
    var commentContent: String? = null
    var commentGlossaryConfigList: MutableList<CommentGlossaryBean>? = null

    /** 已提交评价的标签；邀评消息里同名字段是按星级分组的标签配置，这里不读 */
    @JsonAdapter(TagNames::class)
    var comment_list: List<String>? = null
}

/** 只接受字符串数组，其它形式读作 null */
class TagNames : JsonDeserializer<List<String>?> {
    /**
     * Elements are read with asString; a top-level string, number or object gives null, e.g.
     * ["a","b"] becomes [a, b].
     */
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): List<String>? =
        if (json.isJsonArray) json.asJsonArray.map { it.asString } else null
}

/** 一个评价标签 */
class CommentGlossaryBean(val name: String?) {
    /**
     * Starts false; CommentGlossaryAdapter flips it on each tap.
     */
    var isCheck = false
}

/** 某一星级的评价标签 */
class CommentGlossaryConfigBean(val comment_config: MutableList<CommentGlossaryBean>?)

/** 提交或查询评价 */
class CommentRequestBean(
    val order_id: Int?,
    val content: String? = null,
    val game_star: Int? = null,
    val star: Int? = null,
    val comment_configs: List<CommentGlossaryBean>? = null
)

/** 经 socket 发送的控制消息：撤回（16）与已读回执（17） */
class MsgInfoBean {
    var message_id: String? = null
    var chat_id: String? = null
    var msg_type = 0
    var sender: String? = null
    var receiver: String? = null
    var seq = 0L
    var send_time = 0L
    var relation_seqs: List<Long>? = null

    /**
     * Copies the fields both frames share and returns this same object, so one instance used by
     * both builders keeps fields set by the other.
     */
    private fun fill(message: Message) = apply {
        message_id = message.message_id
        chat_id = message.chatId
        msg_type = message.msg_type
        sender = message.sender
        send_time = message.sendTime
    }

    /**
     * msg_type is copied from the message as it is, not set here.
     */
    fun getMsgWithdraw(message: Message) = fill(message).apply { seq = message.seq }

    /**
     * Adds the receiver and the seqs being acknowledged; the list is stored as passed, not copied.
     */
    fun getReadReceiveMsg(message: Message, receiver: String?, relationSeqs: MutableList<Long>) =
        fill(message).apply {
            this.receiver = receiver
            relation_seqs = relationSeqs
        }
}

/** 机器人推荐的一个问题或节点 */
class SpeechItem(
    var type: String? = null,
    var text: String? = null,
    val name: String? = null,
    var likeType: Int? = null,
    val flow_id: String? = null,
    val node_id: String? = null
)

/** 等待服务端确认的已读回执 */
class UnreadReceiveMsgBean(val relationSeqs: MutableList<Long>?, val items: MutableList<Message>)

/** 网页消息与自动化流程消息 */
class WebInfoBean(val webContentBean: WebContentBean?, var status: Int?, var loadStatus: Int?, val url: String?)

class WebContentBean(val data: List<FlowData>?)

class FlowData(val desc: String?, val output: MutableList<FlowOutput>?)

/** 流程的一个选项 */
class FlowOutput(val name: String?)

/** 机器人主动发言：guess 猜你想问（可换一批）、node 节点列表、ai_guess */
class SpeechBean(val text: String?, val type: String?, val item_list: MutableList<GuessItem>?, var guessYouIndex: Int?) {

    /** 换一批：选另一组并记住 */
    fun randomIndex(): Int {
        val size = item_list?.size ?: 0
        // With fewer than two groups it returns 0 and leaves guessYouIndex unchanged.
        if (size < 2) return 0
        // Adds 1 to size−1 to the current index, modulo size, so for an index within range the
        // result always differs. E.g. with size 3 and index 2, an offset of 1 or 2 gives 0 or 1; a
        // null index counts as 0.
        val index = ((guessYouIndex ?: 0) + 1 + (0 until size - 1).random()) % size
        guessYouIndex = index
        return index
    }
}

class GuessItem(val guess_you_want_item: MutableList<SpeechItem>?)

class SpeechNodeBean(val item_list: MutableList<SpeechItem>?)

class RobotContentMsgBean(val text: String)

/** 应用配置；max_media_size 单位 KB，show_read_status 是否显示已读 */
class AppConfigBean(val max_media_size: Int?, val show_read_status: Boolean?)

/** 自动化流程消息在服务端的状态（2：已结束） */
class FlowViewConfig(val message_id: String?, val status: Int?)

/** 当前玩家的会话 */
class CusResultBean(val session_id: String?)
