/*
 * Keeps chat messages in one SQLite table with one row per message_id. The whole Message is stored
 * as Gson JSON in data, and its content also gets a column of its own. Reads rebuild each Message
 * from data and then overwrite content from the column. This lets updateMsgContent change what
 * later queries return without rewriting the JSON. Rows come back in rowid order.
 */
package com.elvator.chat.sdk.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.elvator.chat.sdk.entity.Message
import com.google.gson.Gson

/**
 * 本地消息库：消息以 JSON 保存，content 单独一列
 */
class IMDataBase private constructor(private val context: Context) :
    SQLiteOpenHelper(context, "star_chat.db", null, 1) {

    private val gson = Gson()

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE message (message_id TEXT PRIMARY KEY, chat_id TEXT, content TEXT, data TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    fun saveMessage(message: Message) {
        // CONFLICT_REPLACE deletes the old row and inserts a new one. Saving an existing
        // message_id again therefore moves it to the end of the rowid order that queries use.
        writableDatabase.insertWithOnConflict("message", null, ContentValues().apply {
            put("message_id", message.message_id)
            put("chat_id", message.chatId)
            put("content", message.content)
            // Gson skips Message's transient fields, so cached parsed beans are not stored and are
            // rebuilt from content after a read.
            put("data", gson.toJson(message))
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun updateMsgContent(messageId: String, content: String) {
        writableDatabase.update("message", ContentValues().apply { put("content", content) },
            "message_id = ?", arrayOf(messageId))
    }

    fun queryMessage(messageId: String): Message? = query("message_id = ?", messageId).firstOrNull()

    /**
     * A null chatId is searched as an empty string, and SQL equality does not match that against
     * NULL chat_id values.
     */
    fun queryMessages(chatId: String?): List<Message> = query("chat_id = ?", chatId ?: "")

    private fun query(where: String, arg: String): List<Message> =
        readableDatabase.query("message", arrayOf("content", "data"), where, arrayOf(arg), null, null, "rowid")
            .use { cursor ->
                val list = mutableListOf<Message>()
                while (cursor.moveToNext()) {
                    // Index 1 is data and index 0 is content, following the order of the
                    // projection above.
                    list.add(gson.fromJson(cursor.getString(1), Message::class.java).apply { content = cursor.getString(0) })
                }
                list
            }

    companion object {
        /**
         * getInstance replaces the stored helper when it is called with a different application
         * context; otherwise all callers share one.
         */
        @Volatile
        private var instance: IMDataBase? = null

        /** one store for the application */
        @Synchronized
        fun getInstance(context: Context): IMDataBase = instance?.takeIf { it.context === context.applicationContext }
            ?: IMDataBase(context.applicationContext).also { instance = it }
    }
}
