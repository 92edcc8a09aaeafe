/*
 * Stand-in for the customer-service chat server (not reachable here): a MockWebServer on this machine with the
 * session, app config, messages, flow states, comments, likes, uploaded media and push tokens in memory, its HTTP
 * API ({code, message, data}) and a WebSocket that acknowledges what the app sends. A test or the example puts the
 * agent's and the robot's messages in with push().
 */
package stubs

import android.content.Context
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

class ChatServer(val sessionId: String = "S-1", val chatId: String = "C-1") : Dispatcher() {

    val server = MockWebServer().also { it.dispatcher = this }
    /** KB */
    var maxMediaSize = 100
    /** the server's clock, milliseconds */
    var serverTime = System.currentTimeMillis()
    /** the conversation, in seq order */
    val messages = CopyOnWriteArrayList<JSONObject>()
    /** what the app sent over the WebSocket */
    val received = CopyOnWriteArrayList<JSONObject>()
    /** seqs the player has read */
    val readSeqs = CopyOnWriteArrayList<Long>()
    /** automation-flow message id -> status */
    val flowStatus = ConcurrentHashMap<String, Int>()
    /** order id -> submitted comment */
    val comments = ConcurrentHashMap<Int, JSONObject>()
    /** message id -> 1 like, 2 step on */
    val likes = ConcurrentHashMap<String, Int>()
    /** file name -> bytes */
    val uploads = ConcurrentHashMap<String, ByteArray>()
    val pushTokens = CopyOnWriteArrayList<String>()
    private val seq = AtomicLong(0)
    @Volatile
    private var socket: WebSocket? = null

    /** starts on 127.0.0.1 and points the app's chat setting (manifest meta-data) at it */
    fun start(context: Context): ChatServer {
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).applicationInfo!!.metaData
            .putString("com.elvator.sdk.chat_url", server.url("/").toString())
        return this
    }

    /** the agent or robot says something: it gets the next seq and reaches the app if it is connected */
    fun push(message: JSONObject): JSONObject {
        message.put("seq", seq.incrementAndGet()).put("chatId", chatId)
        if (!message.has("sendTime")) message.put("sendTime", serverTime / 1000)
        messages.add(message)
        socket?.send(JSONObject().put("event", "message").put("message", message).toString())
        return message
    }

    fun find(messageId: String) = messages.firstOrNull { it.optString("message_id") == messageId }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.path!!.substringBefore('?')
        if (path == "/chat/ws") return MockResponse().withWebSocketUpgrade(socketListener)
        if (path == "/chat/upload") {
            val name = request.getHeader("File-Name") ?: "file"
            uploads[name] = request.body.readByteArray()
            return answer(server.url("/media/$name").toString())
        }
        val body = request.body.readUtf8().let { if (it.isEmpty()) JSONObject() else JSONObject(it) }
        return when (path) {
            "/chat/session" -> answer(JSONObject().put("session_id", sessionId).put("chat_id", chatId)
                .put("server_time", serverTime)
                .put("app_config", JSONObject().put("max_media_size", maxMediaSize).put("show_read_status", true)))
            "/chat/history" -> answer(JSONArray(messages.toList()))
            "/chat/view_config" -> {
                val ids = body.getJSONArray("msg_ids")
                answer(JSONArray((0 until ids.length()).map { ids.getString(it) }.filter { flowStatus.containsKey(it) }
                    .map { JSONObject().put("message_id", it).put("status", flowStatus[it]) }))
            }
            "/chat/comment/submit" -> {
                val orderId = body.getInt("order_id")
                if (comments.containsKey(orderId)) return answer(null, 40001, "already commented")
                val tags = body.optJSONArray("comment_configs") ?: JSONArray()
                comments[orderId] = JSONObject().put("msg_type", "player_comment").put("order_id", orderId)
                    .put("star", body.getInt("star")).put("game_star", body.getInt("game_star"))
                    .put("commentContent", body.optString("content"))
                    .put("comment_list", JSONArray((0 until tags.length()).map { tags.getJSONObject(it).getString("name") }))
                answer(null)
            }
            "/chat/comment/info" -> answer(comments[body.getInt("order_id")])
            "/chat/like/info" -> answer(likes[body.getString("msg_id")])
            "/chat/like" -> {
                val msgId = body.getString("msg_id")
                if (find(msgId) == null) return answer(null, 40004, "no such message")
                likes[msgId] = body.getInt("like_type")
                answer(likes[msgId])
            }
            "/chat/push_token" -> {
                pushTokens.add(body.getString("token"))
                answer(null)
            }
            else -> MockResponse().setResponseCode(404)
        }
    }

    private val socketListener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            socket = webSocket
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val json = JSONObject(text)
            received.add(json)
            val ack = JSONObject().put("event", "ack").put("message_id", json.getString("message_id"))
            when (json.getInt("msg_type")) {
                16 -> messages.firstOrNull { it.optLong("seq") == json.getLong("seq") }?.put("msg_type", 16)
                17 -> json.getJSONArray("relation_seqs").let { seqs -> (0 until seqs.length()).forEach { readSeqs.add(seqs.getLong(it)) } }
                else -> {
                    val stored = JSONObject(text).put("seq", seq.incrementAndGet()).put("msg_status", 2)
                    messages.add(stored)
                    ack.put("seq", stored.getLong("seq"))
                }
            }
            webSocket.send(ack.toString())
        }
    }

    private fun answer(data: Any?, code: Int = 20000, message: String = "ok") = MockResponse().setBody(
        JSONObject().put("code", code).put("message", message).putOpt("data", data).toString())
}
