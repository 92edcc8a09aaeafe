/*
 * Holds one WebSocket to the chat service and mirrors what it carries into IMDataBase. Incoming
 * frames are parsed on the main thread and dispatched by event. A new message is saved and
 * reported, and a read event marks the matching stored messages as read. An ack settles the
 * pending withdrawal, read receipt or sent message that has its id. Every change goes through
 * update(), which saves first and then calls onMessage. An entry must be in withdrawMsgMap or
 * readMsgMap before its ack arrives; otherwise the ack is handled as a send confirmation.
 */
package com.elvator.chat.sdk.socket

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.elvator.chat.sdk.Constants
import com.elvator.chat.sdk.bean.UnreadReceiveMsgBean
import com.elvator.chat.sdk.common.tools.MConstant
import com.elvator.chat.sdk.common.tools.WCommonUtil.wLog
import com.elvator.chat.sdk.database.IMDataBase
import com.elvator.chat.sdk.entity.Message
import com.google.gson.Gson
import java.util.concurrent.ConcurrentHashMap
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * 与聊天服务的 WebSocket。服务端推送 message（新消息）、ack（确认收到，带 seq）与 read（对方已读的 seq）
 */
class SocketUtil private constructor(private val context: Context) {

    /** 撤回消息 id -> 被撤回的消息 */
    val withdrawMsgMap: MutableMap<String, Message> = ConcurrentHashMap()

    /** 已读回执消息 id -> 回执 */
    val readMsgMap: MutableMap<String, UnreadReceiveMsgBean> = ConcurrentHashMap()

    /** 新消息或状态变化的消息，主线程回调 */
    var onMessage: ((Message) -> Unit)? = null

    private val gson = Gson()
    private val mainHandler = Handler(Looper.getMainLooper())
    private var webSocket: WebSocket? = null

    fun connect(sessionId: String?) {
        // serverUrl is joined directly to chat/ws, so it has to end with a slash. A null sessionId
        // is sent as the text null.
        val request = Request.Builder().url(MConstant.serverUrl(context) + "chat/ws?session_id=$sessionId").build()
        webSocket = OkHttpClient().newWebSocket(request, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                // OkHttp calls the listener on its own thread; posting here keeps the maps,
                // database writes and onMessage on the main thread.
                mainHandler.post { receive(JSONObject(text)) }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // A failure is only logged. Later sends on the failed socket return false, which
                // marks chat messages as failed.
                wLog("socket断开：$t")
            }
        })
    }

    fun close() {
        // 1000 is the WebSocket code for a normal closure.
        webSocket?.close(1000, null)
        webSocket = null
    }

    /**
     * 发送：source 0 为撤回、已读等控制消息，1 为聊天消息（先存本地，发送失败标记失败）
     */
    fun sendMessage(message: Message, source: Int, payload: Any) {
        // Chat messages are saved before sending because ack() finds them by id to mark them sent.
        if (source == 1) IMDataBase.getInstance(context).saveMessage(message)
        // False means there is no socket or OkHttp refused to queue the frame; true means queued,
        // not delivered.
        val sent = webSocket?.send(gson.toJson(payload)) ?: false
        wLog("socket发送 ${message.message_id} msgType:${message.msg_type} sent:$sent")
        if (!sent && source == 1) {
            message.msg_status = Constants.SEND_MESSAGE_FAILED
            update(message)
        }
    }

    private fun receive(json: JSONObject) {
        when (json.optString("event")) {
            "message" -> update(gson.fromJson(json.getJSONObject("message").toString(), Message::class.java))
            "read" -> {
                // relation_seqs lists the seqs that were read: [5, 7] marks the stored messages of
                // that chat with seq 5 or 7, and each one is saved again and reported.
                val seqs = json.getJSONArray("relation_seqs")
                val read = (0 until seqs.length()).map { seqs.getLong(it) }
                IMDataBase.getInstance(context).queryMessages(json.optString("chat_id"))
                    .filter { it.seq in read }.forEach { it.read_num = 1; update(it) }
            }
            "ack" -> ack(json.getString("message_id"), json.optLong("seq"))
        }
    }

    private fun ack(messageId: String, seq: Long) {
        // Both maps are cleared for this id before deciding. An id present in both is handled as a
        // withdrawal, and its receipt is dropped.
        val withdrawn = withdrawMsgMap.remove(messageId)
        val readReceipt = readMsgMap.remove(messageId)
        when {
            withdrawn != null -> update(withdrawn.apply { msg_type = 16 })
            readReceipt != null -> readReceipt.items.forEach { update(it.apply { read_num = 1 }) }
            else -> IMDataBase.getInstance(context).queryMessage(messageId)?.let {
                it.msg_status = Constants.SEND_MESSAGE_SUCCESS
                it.seq = seq
                update(it)
            }
        }
    }

    private fun update(message: Message) {
        // Saving before calling onMessage means a listener that reads the database already sees
        // the change.
        IMDataBase.getInstance(context).saveMessage(message)
        onMessage?.invoke(message)
    }

    companion object {
        private var instance: SocketUtil? = null

        /**
         * A different application context yields a new instance with empty maps and no socket.
         */
        @Synchronized
        fun getInstance(context: Context): SocketUtil = instance?.takeIf { it.context === context.applicationContext }
            ?: SocketUtil(context.applicationContext).also { instance = it }
    }
}
