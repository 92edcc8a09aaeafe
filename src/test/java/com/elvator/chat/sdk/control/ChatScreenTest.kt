/*
 * Base for Robolectric tests of NewChatActivity against a local ChatServer. Before each test it
 * clears the chat database and starts the server. After each test it finishes the screen, if one
 * was opened, and shuts the server down. A test builds agent messages as JSON with agent, opens
 * the screen with open, and then reads the adapter with message or bound rows with row. Results
 * reach the screen asynchronously and run only when the paused main looper is idled, so every
 * check on the screen goes through await.
 */
package com.elvator.chat.sdk.control

import android.Manifest
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.elvator.chat.sdk.R
import com.elvator.chat.sdk.StarChatUtil
import com.elvator.chat.sdk.activity.chat.NewChatActivity
import com.elvator.chat.sdk.entity.Message
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ChatServer
import java.util.UUID

/** The chat screen as a player opens it, against the chat server stand-in. */
abstract class ChatScreenTest {

    protected val app = RuntimeEnvironment.getApplication()
    protected lateinit var chat: ChatServer
    protected lateinit var screen: NewChatActivity
    protected val control get() = screen.control

    @Before
    fun startServer() {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET)
        StarChatUtil.getInstance().isNeed_build_new_custom = false
        // Deleting the database stops messages stored by an earlier test from adding to the count
        // that open waits for.
        app.deleteDatabase("star_chat.db")
        chat = ChatServer().start(app)
    }

    @After
    fun stopServer() {
        // screen is lateinit, so this check skips finish for tests that never called open.
        if (::screen.isInitialized) screen.finish()
        chat.server.shutdown()
    }

    /** a message from the agent (or robot) */
    protected fun agent(msgType: Int, content: Any, seconds: Long = chat.serverTime / 1000) = JSONObject()
        .put("message_id", UUID.randomUUID().toString()).put("msg_type", msgType).put("sender", "agent-1")
        .put("name", "Agent").put("content", content.toString()).put("sendTime", seconds)

    /** opens the screen and waits until the conversation has [count] messages */
    protected fun open(count: Int) {
        // setup() takes the activity through create, start, resume and visible before the test
        // looks at it.
        screen = Robolectric.buildActivity(NewChatActivity::class.java).setup().get()
        await("history of $count") { screen.adapter.data.size == count }
    }

    /**
     * Tries up to 500 times, 10 ms apart, and idles the main looper first in each round so posted
     * callbacks run before the condition is read; if the condition is never true it fails with the
     * given description.
     */
    protected fun await(what: String, condition: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("timed out waiting for $what")
    }

    /** the bound row of position [pos] */
    protected fun row(pos: Int): BaseViewHolder {
        val rv = screen.findViewById<RecyclerView>(R.id.rv_chat)
        // An exact 1080 by 20000 pixel layout gives room for many rows, so
        // findViewHolderForAdapterPosition finds the holder; for a position outside the laid-out
        // rows it returns null and the cast throws.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 20000)
        return rv.findViewHolderForAdapterPosition(pos) as BaseViewHolder
    }

    protected fun message(pos: Int): Message = screen.adapter.data[pos]

    /**
     * Reads the TextView with the given id from the holder and returns its text as a String.
     */
    protected fun BaseViewHolder.text(id: Int) = getView<TextView>(id).text.toString()
}
