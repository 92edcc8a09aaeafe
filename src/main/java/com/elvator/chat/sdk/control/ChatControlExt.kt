/*
 * Top-level helpers that the chat control calls with results. They answer page JS requests on the
 * main thread and apply server flow status to an option list. They also turn a picked photo or
 * video into a media message, resend a stored message and apply a comment submission result.
 * Comment drafts live in control.commentMap, keyed by message id: a tag click adds one and a
 * successful submit removes it.
 */
package com.elvator.chat.sdk.control

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.elvator.chat.sdk.Constants
import com.elvator.chat.sdk.R
import com.elvator.chat.sdk.adapter.chat.AutoFlowAdapter
import com.elvator.chat.sdk.bean.CommentGlossaryBean
import com.elvator.chat.sdk.bean.CommentRequestBean
import com.elvator.chat.sdk.bean.FlowViewConfig
import com.elvator.chat.sdk.bean.MsgContentBean
import com.elvator.chat.sdk.bean.WebInfoBean
import com.elvator.chat.sdk.common.tools.MConstant
import com.elvator.chat.sdk.common.tools.toast
import com.elvator.chat.sdk.common.view.MyWebView
import com.elvator.chat.sdk.entity.Message
import com.elvator.chat.sdk.listener.Callback
import com.elvator.chat.sdk.socket.SocketUtil
import com.star.sdk.picselection.pic.MediaResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 网页消息 JS 动作：取玩家会话 */
const val JS_KEY_SESSION = 1

/** 已读标记是否显示，来自应用配置，默认显示 */
fun isShowReadStatusFactory(): Boolean = MConstant.appConfigBean?.show_read_status ?: true

/**
 * 处理网页消息的 JS 请求，结果在主线程回传网页
 */
suspend fun jsCallbackHandler(key: Int, control: ChatControl, webView: MyWebView, value: Any, callback: String?) {
    // For JS_KEY_SESSION the page gets the current session id, which is null before a session
    // loads; any other key echoes value back.
    val result = when (key) {
        JS_KEY_SESSION -> MConstant.cusResultBean?.session_id
        else -> value
    }
    // The result reaches the WebView on the main thread, where WebView calls must run.
    withContext(Dispatchers.Main) { control.executeJSFun(webView, result, callback) }
}

/** 服务端的流程状态写回消息与选项列表 */
fun chatControlAutoFlowConfigResult(item: Message, adapter: AutoFlowAdapter, webInfoBean: WebInfoBean,
                                    rv: RecyclerView, result: List<FlowViewConfig>?) {
    // Picks the first config whose message_id matches this message. A null result or no match
    // leaves status null.
    val status = result?.firstOrNull { it.message_id == item.message_id }?.status
    if (status == null) {
        // With no status, only loadStatus is reset and the list is not refreshed.
        webInfoBean.loadStatus = null
        return
    }
    webInfoBean.status = status
    adapter.setStatus(status)
    // The refresh is skipped when rv now shows a different adapter, for example after the row was
    // rebound.
    if (rv.adapter === adapter) adapter.notifyDataSetChanged()
}

/**
 * Camera and gallery results take the same path through mediaResult.
 */
fun chatControlOpenCameraResult(activity: AppCompatActivity, maxMediaSize: Int, media: MediaResult, msg: Message,
                                callback: Callback) = mediaResult(activity, maxMediaSize, media, msg, callback)

fun chatControlOpenPhotoResult(activity: AppCompatActivity, maxMediaSize: Int, media: MediaResult, msg: Message,
                               callback: Callback) = mediaResult(activity, maxMediaSize, media, msg, callback)

/** 超过 maxMediaSize（KB）的文件不发送；其余填入消息交给界面发送 */
private fun mediaResult(activity: AppCompatActivity, maxMediaSize: Int, media: MediaResult, msg: Message,
                        callback: Callback) {
    // maxMediaSize is in KB, so with 500 any file over 512,000 bytes is refused with a toast. Zero
    // or a negative value turns the limit off.
    if (maxMediaSize > 0 && media.size > maxMediaSize * 1024L) {
        toast(activity.getString(R.string.star_fileTooLarge), activity)
        return
    }
    // contentType 2 marks an image or video message, and only the path for the picked kind is set.
    msg.contentType = 2
    if (media.isVideo) msg.video_path = media.path else msg.image_path = media.path
    callback.onMediaMessage(msg)
}

/** 用本地保存的记录重发 */
fun chatControlResendResult(msg: Message, control: ChatControl, origin: Message, source: Int, holder: BaseViewHolder,
                            record: Message?) {
    // A locally saved record, when one exists, is resent in place of the in-memory origin.
    val message = record ?: origin
    // The loading state is shown before sending, so SocketUtil can switch it to failed if the
    // frame cannot be queued.
    message.msg_status = Constants.SEND_MESSAGE_LOADING
    control.setMessageStatus(holder, message)
    // The message is its own payload. Source decides whether SocketUtil saves it first and marks a
    // failed send.
    SocketUtil.getInstance(control.context).sendMessage(message, source, message)
}

/** 评价提交结果：成功显示已评价，失败可再次提交 */
fun chatControlSubmitResult(request: CommentRequestBean, control: ChatControl, holder: BaseViewHolder, star: Int,
                            gameStar: Int, item: Message, isClick: BooleanArray, code: Int, result: String?) {
    // 20000 is the server success code. The tag draft for this message is dropped once the comment
    // shows as submitted.
    if (code == 20000) {
        control.bindCommentUI(holder, star, gameStar, item.msg_type, request.comment_configs?.toMutableList())
        control.commentMap.remove(item.message_id)
    } else {
        // isClick is a one-element array shared with the caller; setting it back to false lets the
        // user submit again.
        isClick[0] = false
        toast(result ?: "", control.context)
    }
}

/** 标签点击后保存草稿，提交时取选中的标签 */
fun chatControlGlossaryBackListener(control: ChatControl, item: Message, commentBean: MsgContentBean):
        (CommentGlossaryBean) -> Unit = { control.commentMap[item.message_id] = commentBean }
