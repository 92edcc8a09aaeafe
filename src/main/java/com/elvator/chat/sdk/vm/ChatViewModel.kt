/*
 * Runs the chat screen's server calls and local message lookups off the main thread and reports
 * the results back on it. Every endpoint goes through call(), which posts JSON or a raw file to
 * serverUrl plus a path and reads the {code, message, data} envelope. It hands back the code, the
 * message and data as text, with code -1 on any exception. loadSession has to succeed first,
 * because it fills MConstant and chatId, which loadHistory and the session JS action read.
 */
package com.elvator.chat.sdk.vm

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.elvator.chat.sdk.ChatApplication
import com.elvator.chat.sdk.Constants
import com.elvator.chat.sdk.bean.AppConfigBean
import com.elvator.chat.sdk.bean.CommentRequestBean
import com.elvator.chat.sdk.bean.CusResultBean
import com.elvator.chat.sdk.bean.FlowViewConfig
import com.elvator.chat.sdk.bean.MsgContentBean
import com.elvator.chat.sdk.bean.SpeechItem
import com.elvator.chat.sdk.common.tools.MConstant
import com.elvator.chat.sdk.common.tools.WCommonUtil.wLog
import com.elvator.chat.sdk.database.IMDataBase
import com.elvator.chat.sdk.entity.Message
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.util.concurrent.Executors
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * 聊天界面的数据（Context 为 ChatApplication.INSTANT）：聊天服务的 HTTP 接口（{code, message, data}，20000 为成功）与本地消息库，结果在主线程回调
 */
class ChatViewModel : ViewModel() {

    /** 玩家点选的机器人推荐问题或流程选项，界面把它作为玩家消息发出 */
    val liveDataSpeech = MutableLiveData<SpeechItem>()

    /** 当前会话 */
    var chatId: String? = null

    private val client = OkHttpClient()
    private val gson = Gson()
    /**
     * A cached pool runs each request on its own worker, so calls can finish out of order.
     */
    private val pool = Executors.newCachedThreadPool()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Looked up on each use, so it follows whatever instance IMDataBase.getInstance currently
     * returns.
     */
    private val db get() = IMDataBase.getInstance(ChatApplication.INSTANT)

    private fun call(path: String, body: Any?, file: File? = null, callback: (Int, String?, String?) -> Unit) {
        pool.execute {
            var result: Triple<Int, String?, String?>
            try {
                val builder = Request.Builder().url(MConstant.serverUrl(ChatApplication.INSTANT) + path)
                // A file takes precedence over body; with neither, the request stays a GET.
                when {
                    // The file is sent as raw bytes, with its name in a File-Name header.
                    file != null -> builder.post(file.asRequestBody("application/octet-stream".toMediaType()))
                        .header("File-Name", file.name)
                    body != null -> builder.post(gson.toJson(body).toRequestBody("application/json".toMediaType()))
                }
                // use closes the response even when reading or parsing throws.
                client.newCall(builder.build()).execute().use { response ->
                    val json = JSONObject(response.body!!.string())
                    // message falls back to an empty string and data to null when the field is
                    // absent. Otherwise data is the field's JSON as text, such as an object, array
                    // or number.
                    result = Triple(json.getInt("code"), json.optString("message"), json.opt("data")?.toString())
                }
            } catch (e: Exception) {
                wLog("请求失败 $path：$e")
                // Network errors, a body that is not JSON and a missing code all end here, with
                // code -1 and the exception message.
                result = Triple(-1, e.message, null)
            }
            // The single result is posted to the main thread, so callbacks can touch views
            // directly.
            mainHandler.post { callback(result.first, result.second, result.third) }
        }
    }

    /** 打开会话：会话id、应用配置与服务端时间 */
    fun loadSession(callback: (Boolean) -> Unit) {
        // The request sends the current language. A successful response supplies session_id,
        // app_config, server_time and chat_id.
        call("chat/session", mapOf("language" to MConstant.LANGUAGE_CODE)) { code, _, data ->
            if (code == SUCCESS && data != null) {
                val json = JSONObject(data)
                MConstant.cusResultBean = CusResultBean(json.getString("session_id"))
                MConstant.appConfigBean = gson.fromJson(json.getJSONObject("app_config").toString(), AppConfigBean::class.java)
                // server_time is read as epoch milliseconds: a server 1500 ms ahead gives an
                // offset of 1500, which currentUtcTime adds to the local clock.
                MConstant.serverTimeOffset = json.getLong("server_time") - System.currentTimeMillis()
                chatId = json.getString("chat_id")
            }
            // A success code without data still reports true and leaves MConstant unchanged.
            callback(code == SUCCESS)
        }
    }

    /** 历史消息：服务端的消息，加上本地未发送成功的消息 */
    fun loadHistory(callback: (List<Message>) -> Unit) {
        // The response code is not checked; a failed request has no data and counts as an empty
        // server list.
        call("chat/history?chat_id=$chatId", null) { _, _, data ->
            val server: List<Message> = if (data == null) emptyList()
            else gson.fromJson(data, object : TypeToken<List<Message>>() {}.type)
            server.forEach { db.saveMessage(it) }
            val ids = server.map { it.message_id }.toSet()
            // Server messages come first, followed by local messages the server did not return
            // that are not marked sent. With server [a, b] and local [a, c failed, d sent], the
            // result is [a, b, c].
            callback(server + db.queryMessages(chatId)
                .filter { it.message_id !in ids && it.msg_status != Constants.SEND_MESSAGE_SUCCESS })
        }
    }

    /** 上传图片或视频，回调其地址 */
    fun uploadMedia(file: File, callback: (String?) -> Unit) {
        // The server's data text is passed through as the media address; any failure gives null.
        call("chat/upload", null, file) { code, _, data -> callback(if (code == SUCCESS) data else null) }
    }

    fun getMsgViewConfigInfo(msgIds: ArrayList<String>, callback: (List<FlowViewConfig>?) -> Unit) {
        // A failed request or missing data gives a null list, which
        // chatControlAutoFlowConfigResult handles as no status.
        call("chat/view_config", mapOf("msg_ids" to msgIds)) { _, _, data ->
            callback(data?.let { gson.fromJson(it, object : TypeToken<List<FlowViewConfig>>() {}.type) })
        }
    }

    /** 本地保存的消息 */
    fun queryMessageRecordsFromMsgId(chatId: String?, msgId: String, callback: (Message?) -> Unit) {
        // Reads the local database off the main thread and posts the record, or null when none is
        // stored.
        pool.execute {
            val record = db.queryMessage(msgId)
            mainHandler.post { callback(record) }
        }
    }

    fun submitComment(request: CommentRequestBean, callback: (Int, String?) -> Unit) {
        call("chat/comment/submit", request) { code, message, _ -> callback(code, message) }
    }

    /** 已提交的评价，没有时为 null */
    fun getCommentInfo(request: CommentRequestBean, callback: (MsgContentBean?) -> Unit) {
        // A failed request also yields null.
        call("chat/comment/info", request) { _, _, data ->
            callback(data?.let { gson.fromJson(it, MsgContentBean::class.java) })
        }
    }

    /** 1 赞，2 踩，null 都没有 */
    fun msgLikeInfo(msgId: String, callback: (Int?) -> Unit) {
        // data is parsed as an integer, and missing or non-numeric data gives null.
        call("chat/like/info", mapOf("msg_id" to msgId)) { _, _, data -> callback(data?.toIntOrNull()) }
    }

    fun msgLikeOrStepOn(chatId: String?, msgId: String, flowId: String?, nodeId: String?, likeType: Int,
                        callback: (Int?) -> Unit) {
        // With default settings Gson leaves out null map entries, so a missing flow or node id is
        // simply absent from the body.
        val body = mapOf("chat_id" to chatId, "msg_id" to msgId, "flow_id" to flowId, "node_id" to nodeId,
            "like_type" to likeType)
        call("chat/like", body) { _, _, data -> callback(data?.toIntOrNull()) }
    }

    /** 登记本机的推送 token，客服消息经它推送 */
    fun registerPushToken(token: String) {
        // The outcome is only logged, and nothing is reported back to the caller.
        call("chat/push_token", mapOf("token" to token)) { code, message, _ -> wLog("推送token登记：$code $message") }
    }

    companion object {
        /**
         * Server code for a successful call; callers such as chatControlSubmitResult compare
         * against the same value.
         */
        const val SUCCESS = 20000
    }
}
