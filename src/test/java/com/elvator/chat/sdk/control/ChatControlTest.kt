/*
 * Robolectric tests for how the chat screen shows customer-service messages and handles player
 * actions. Each test pushes JSON messages into the chat fixture inherited from ChatScreenTest and
 * opens the screen. It then inspects row views, the parsed Message objects, started intents and
 * toasts. What the player does on screen is checked on the fixture's side: received messages,
 * uploads, read sequence numbers, likes and comments. await is given a condition for outcomes that
 * arrive later.
 */
package com.elvator.chat.sdk.control

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.elvator.chat.sdk.Constants
import com.elvator.chat.sdk.R
import com.elvator.chat.sdk.activity.NPreViewActivity
import com.elvator.chat.sdk.activity.chat.NewChatActivity
import com.elvator.chat.sdk.common.listener.MsgJavaScriptInterface
import com.elvator.chat.sdk.common.page.PublicWebActivity
import com.elvator.chat.sdk.common.view.ImageLoadView
import com.elvator.chat.sdk.common.view.MyWebView
import com.elvator.chat.sdk.common.view.ratingbar.AndRatingBar
import com.elvator.chat.sdk.database.IMDataBase
import com.elvator.chat.sdk.entity.Message
import com.star.sdk.picselection.pic.PictureSelection
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ChatControlTest : ChatScreenTest() {

    /**
     * Rich content shared by several tests. It holds a text tag, an image sized by width and
     * height, one sized by imgWidth and imgHeight, and a video with a data-image thumbnail, size
     * and duration.
     */
    private val richContent = """<text hello><img src="a.png" width="100" height="50"><img src="b.png" imgWidth="30" """ +
            """imgHeight="20"><video src="v.mp4" data-image="t.png" width="640" height="360" duration="12">"""

    /**
     * Gives the resource id the view's drawable was created from, via Robolectric's
     * ShadowDrawable, so icons can be compared by id.
     */
    private fun drawableOf(view: ImageView) = shadowOf(view.drawable).createdFromResId

    @Test
    fun serviceMessagesBindTheirForms() {
        // A type 7 submit_form message shows its title and, when tapped, opens its url in
        // PublicWebActivity. A type 13 player_work_order message is expected to show the fixed
        // label "Form details".
        chat.push(agent(7, JSONObject().put("type", "submit_form").put("title", "Refund form").put("url", "https://f.example/1")))
        chat.push(agent(13, JSONObject().put("msg_type", "player_work_order").put("jump_url", "https://f.example/2")))
        open(2)
        val form = row(0).getView<LinearLayout>(R.id.layout_content).findViewById<android.widget.TextView>(R.id.tv_form)
        assertEquals("Refund form", form.text.toString())
        form.performClick()
        val started = shadowOf(screen).nextStartedActivity
        assertEquals(PublicWebActivity::class.java.name, started.component!!.className)
        assertEquals("https://f.example/1", started.getStringExtra(PublicWebActivity.EXTRA_URL))
        val order = row(1).getView<LinearLayout>(R.id.layout_content).findViewById<android.widget.TextView>(R.id.tv_form)
        assertEquals("Form details", order.text.toString())
    }

    @Test
    fun automationFlowShowsItsOptionsAndTheServersState() {
        val flow = chat.push(agent(NewChatActivity.MSG_FLOW, JSONObject().put("webContentBean", JSONObject().put("data",
            JSONArray().put(JSONObject().put("desc", "Recharge help").put("output",
                JSONArray().put(JSONObject().put("name", "Not received")).put(JSONObject().put("name", "Refund"))))))))
        // The state for this flow's message id is set to 2 before opening. The row shows the
        // description and two options, and the parsed message's status is then expected to become
        // 2.
        chat.flowStatus[flow.getString("message_id")] = 2
        open(1)
        val holder = row(0)
        assertEquals("Recharge help", holder.text(R.id.tv_autoFlow_name))
        assertEquals(2, holder.getView<RecyclerView>(R.id.rv_autoFlow).adapter!!.itemCount)
        await("flow state") { message(0).webInfoBean.status == 2 }
    }

    @Test
    fun webPageLoadsAndItsJsCallComesBack() {
        chat.push(agent(NewChatActivity.MSG_WEB, JSONObject().put("url", "https://page.example/card")))
        open(1)
        val web = row(0).getView<MyWebView>(R.id.webView_msg)
        // The page loads into the row's web view. A postMessage through the page's "android"
        // interface must come back as a JavaScript call of the named callback, onSession, with
        // 'S-1' as its argument.
        assertEquals("https://page.example/card", shadowOf(web).lastLoadedUrl)
        (shadowOf(web).getJavascriptInterface("android") as MsgJavaScriptInterface).postMessage(JS_KEY_SESSION, "", "onSession")
        await("js answer") { shadowOf(web).lastEvaluatedJavascript == "onSession('S-1')" }
    }

    @Test
    fun richTextBecomesTextImagesAndVideoWithTheirSizes() {
        chat.push(agent(1, richContent).put("contentType", 2))
        open(1)
        val fragments = message(0).imgListBean
        // The expected fragment types are 2 for the text, 0 for each image and 1 for the video.
        // The video fragment takes its path and size from the thumbnail attributes (t.png,
        // 640x360) and its video URL from src.
        assertEquals(listOf(2, 0, 0, 1), fragments.map { it.imgType })
        assertEquals("hello", fragments[0].txtContent)
        assertEquals(listOf("a.png", "b.png", "t.png"), fragments.drop(1).map { it.imgPath })
        assertEquals(listOf(100f, 30f, 640f), fragments.drop(1).map { it.imgWidth })
        assertEquals(listOf(50f, 20f, 360f), fragments.drop(1).map { it.imgHeight })
        assertEquals("v.mp4", fragments[3].videoUrl)
        assertEquals(12, message(0).duration)
        // Four fragments give four child views in the content layout.
        assertEquals(4, row(0).getView<LinearLayout>(R.id.layout_content).childCount)
    }

    @Test
    fun quotedReplyGetsItsShortText() {
        open(0)
        val quoted = control.formattingContent(Message().apply { content = richContent })
        // Quoting flattens rich content: text stays, each image becomes [Image] and the video
        // becomes [Video].
        assertEquals("hello[Image][Image][Video]", quoted.replyFormatContent)
    }

    @Test
    fun previewOpensAtTheTappedImage() {
        chat.push(agent(1, richContent).put("contentType", 2))
        open(1)
        val content = row(0).getView<LinearLayout>(R.id.layout_content)
        (content.getChildAt(2) as ImageLoadView).performClick()
        val started = shadowOf(screen).nextStartedActivity
        assertEquals(NPreViewActivity::class.java.name, started.component!!.className)
        assertEquals(1, started.getIntExtra(NPreViewActivity.EXTRA_INDEX, -1))
        assertEquals(3, JSONArray(started.getStringExtra(NPreViewActivity.EXTRA_LIST)).length())
    }

    @Test
    fun historyOfSendingMessagesBecomesFailedAndShowsTheFailedMark() {
        IMDataBase.getInstance(app).saveMessage(Message().apply {
            message_id = "local-1"; chatId = "C-1"; sender = "S-1"; content = "lost"; msg_type = 1
            msg_status = Constants.SEND_MESSAGE_LOADING
        })
        open(1)
        // A message still marked as sending when history loads becomes a failed one, shown with
        // the red warning icon.
        assertEquals(Constants.SEND_MESSAGE_FAILED, message(0).msg_status)
        val status = row(0).getView<ImageView>(R.id.img_status)
        assertEquals(View.VISIBLE, status.visibility)
        assertEquals(R.mipmap.star_warning_red, drawableOf(status))
        // a message being sent shows the spinner instead
        screen.show(message(0).apply { msg_status = Constants.SEND_MESSAGE_LOADING })
        assertEquals(View.VISIBLE, row(0).getView<ProgressBar>(R.id.progress_bar).visibility)
        assertEquals(View.GONE, row(0).getView<ImageView>(R.id.img_status).visibility)
    }

    @Test
    fun resendSendsTheStoredMessageAgain() {
        IMDataBase.getInstance(app).saveMessage(Message().apply {
            message_id = "local-2"; chatId = "C-1"; sender = "S-1"; content = "again"; msg_type = 1
            msg_status = Constants.SEND_MESSAGE_FAILED
        })
        open(1)
        // Tapping the failed mark resends the message. The fixture must receive the same
        // message_id and content, and the row's message then becomes successful.
        row(0).getView<ImageView>(R.id.img_status).performClick()
        await("resent") { chat.received.any { it.getString("message_id") == "local-2" } }
        assertEquals("again", chat.find("local-2")!!.getString("content"))
        await("acknowledged") { message(0).msg_status == Constants.SEND_MESSAGE_SUCCESS }
    }

    @Test
    fun nextSequenceNumber() {
        open(0)
        // With no messages the result is 1. A last seq of 5 gives 6, and a last presetSeq of 7
        // gives 8. Passing 9 as the second argument with seq 5 gives 9 instead of 6.
        assertEquals(1L, control.getPresetSeq(emptyList()))
        assertEquals(6L, control.getPresetSeq(listOf(Message().apply { seq = 5 })))
        assertEquals(8L, control.getPresetSeq(listOf(Message().apply { presetSeq = 7 })))
        assertEquals(9L, control.getPresetSeq(listOf(Message().apply { seq = 5 }), 9))
    }

    @Test
    fun timePromptAfterFiveMinutesAndNoneWithin() {
        // One hour before the server time, so all three messages lie in the past.
        val start = chat.serverTime / 1000 - 3600
        chat.push(agent(1, "first", start))
        chat.push(agent(1, "a minute later", start + 60))
        chat.push(agent(1, "ten minutes later", start + 660))
        open(3)
        // The second message is 60 s after the first, so it has no time prompt. The third is 600 s
        // after the second and 660 s after the first, past five minutes, so it shows one.
        assertEquals(View.GONE, row(1).getView<View>(R.id.tv_promptTime).visibility)
        assertEquals(View.VISIBLE, row(2).getView<View>(R.id.tv_promptTime).visibility)
    }

    @Test
    fun withdrawWithinThreeMinutesOnly() {
        val now = chat.serverTime / 1000
        // This message is 200 s old, past the 180 s three-minute limit; the recent one is 60 s
        // old.
        val old = chat.push(agent(1, "old").put("sender", "S-1").put("sendTime", now - 200).put("msg_status", 2))
        val recent = chat.push(agent(1, "recent").put("sender", "S-1").put("sendTime", now - 60).put("msg_status", 2))
        open(2)
        control.msgWithdraw(message(0))
        assertEquals("More than 3 minutes have passed, the message can no longer be withdrawn", ShadowToast.getTextOfLatestToast())
        control.msgWithdraw(message(1))
        await("withdrawn") { screen.adapter.data.size == 1 }
        // The withdrawal reaches the fixture as msg_type 16 on the recent message only. The
        // refused one sends nothing, so exactly one message was received.
        assertEquals(16, chat.find(recent.getString("message_id"))!!.getInt("msg_type"))
        assertEquals(1, old.getInt("msg_type"))
        assertEquals(1, chat.received.size)
    }

    @Test
    fun readReceiptsReachTheServerOncePerMessage() {
        chat.push(agent(1, "one"))
        chat.push(agent(1, "two"))
        open(2)
        // Opening with two messages reports two read sequence numbers. A message arriving while
        // the screen is open adds one more, and none is reported twice, giving 1, 2 and 3.
        await("read") { chat.readSeqs.size == 2 }
        chat.push(agent(1, "three"))
        await("read again") { chat.readSeqs.size == 3 }
        assertEquals(listOf(1L, 2L, 3L), chat.readSeqs.sorted())
    }

    @Test
    fun evaluationSubmitsStarsAndTagsThenShowsTheSubmittedState() {
        val tags = JSONObject().put("5", JSONObject().put("comment_config",
            JSONArray().put(JSONObject().put("name", "kind")).put(JSONObject().put("name", "fast"))))
        // The comment_list maps "5" to two selectable tags. The test then gives 5 stars overall
        // and 4 for the game, picks the first tag and types a comment.
        chat.push(agent(7, JSONObject().put("type", "evaluate").put("order_id", 5).put("comment_list", tags)))
        open(1)
        var holder = row(0)
        holder.getView<AndRatingBar>(R.id.ratingBar).rating = 5f
        holder.getView<AndRatingBar>(R.id.ratingBar_game).rating = 4f
        val glossary = holder.getView<RecyclerView>(R.id.rv_commentGlossary)
        row(0)
        glossary.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        holder.getView<EditText>(R.id.edit_comment).setText("thanks")
        holder.getView<Button>(R.id.btn_submitComment).performClick()
        await("submitted") { chat.comments.containsKey(5) }
        assertEquals(5, chat.comments[5]!!.getInt("star"))
        assertEquals(4, chat.comments[5]!!.getInt("game_star"))
        // Only the tapped tag, kind, is submitted.
        assertEquals("[\"kind\"]", chat.comments[5]!!.getJSONArray("comment_list").toString())
        // After submission the row switches to the thank-you title and hides the submit button.
        await("thanked") { row(0).text(R.id.tv_commentTitle) == "Thank you for your feedback" }
        assertEquals(View.GONE, row(0).getView<View>(R.id.btn_submitComment).visibility)
    }

    @Test
    fun submittedEvaluationShowsIt() {
        chat.push(agent(7, JSONObject().put("type", "evaluate").put("order_id", 6)))
        // A player_comment from S-1 with the same order_id 6 marks the evaluation as already
        // submitted.
        chat.push(agent(13, JSONObject().put("msg_type", "player_comment").put("order_id", 6).put("star", 3)
            .put("game_star", 2).put("comment_list", JSONArray().put("slow"))).put("sender", "S-1"))
        open(2)
        val holder = row(0)
        assertEquals("Thank you for your feedback", holder.text(R.id.tv_commentTitle))
        assertEquals(3f, holder.getView<AndRatingBar>(R.id.ratingBar).rating)
        assertEquals(2f, holder.getView<AndRatingBar>(R.id.ratingBar_game).rating)
        // A submitted evaluation shows its stars read-only.
        assertTrue(holder.getView<AndRatingBar>(R.id.ratingBar).isIndicator)
        assertEquals(1, holder.getView<RecyclerView>(R.id.rv_commentGlossary).adapter!!.itemCount)
    }

    @Test
    fun likeAndStepOnReachTheServerAndDisableBoth() {
        // The trailing blank lines in this answer text are expected to be trimmed on display.
        val liked = chat.push(agent(NewChatActivity.MSG_ANSWER, JSONObject().put("text", "Try again\n\n")
            .put("flow_id", "f-1").put("node_id", "n-1")))
        val disliked = chat.push(agent(NewChatActivity.MSG_ANSWER, JSONObject().put("text", "Wait an hour")))
        open(2)
        assertEquals("Try again", row(0).text(R.id.tv_content))
        row(0).getView<ImageView>(R.id.img_like).performClick()
        row(1).getView<ImageView>(R.id.img_stepOn).performClick()
        // A like reaches the fixture as 1 and a step-on as 2. Afterwards both buttons on both rows
        // are disabled, and each pressed icon switches to its _1 variant.
        await("liked") { chat.likes.size == 2 && (0..1).none { row(it).getView<View>(R.id.img_like).isEnabled } }
        assertEquals(1, chat.likes[liked.getString("message_id")])
        assertEquals(2, chat.likes[disliked.getString("message_id")])
        val like = row(0).getView<ImageView>(R.id.img_like)
        assertFalse(like.isEnabled || row(0).getView<View>(R.id.img_stepOn).isEnabled)
        assertEquals(R.mipmap.star_ic_like_1, drawableOf(like))
        assertEquals(R.mipmap.star_ic_stepon_1, drawableOf(row(1).getView(R.id.img_stepOn)))
    }

    @Test
    fun robotSuggestionTapIsSent() {
        chat.push(agent(NewChatActivity.MSG_SPEECH, JSONObject().put("text", "You may ask").put("type", "node")
            .put("item_list", JSONArray().put(JSONObject().put("name", "Where is my order?")))))
        open(1)
        assertEquals("You may ask", row(0).text(R.id.tv_speech_title))
        val suggestions = row(0).getView<RecyclerView>(R.id.rv_robot)
        row(0)
        // Tapping a suggestion sends its name as ordinary message content.
        suggestions.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        await("sent") { chat.received.any { it.optString("content") == "Where is my order?" } }
    }

    @Test
    fun cameraAndGallerySendTheChosenMediaAndRefuseTooLarge() {
        open(0)
        // The 10 KiB photo is accepted and uploaded in full. The 200 KiB clip is refused before
        // upload, so the upload count stays at 1.
        val photo = File.createTempFile("photo", ".png").apply { writeBytes(ByteArray(10 * 1024)) }
        PictureSelection.chosenFile = photo
        screen.findViewById<View>(R.id.img_camera).performClick()
        await("sent photo") { chat.received.any { it.optString("image_url").endsWith(photo.name) } }
        assertEquals(10 * 1024, chat.uploads[photo.name]!!.size)
        PictureSelection.chosenFile = File.createTempFile("clip", ".mp4").apply { writeBytes(ByteArray(200 * 1024)) }
        screen.findViewById<View>(R.id.img_photo).performClick()
        assertEquals("The file is too large to send", ShadowToast.getTextOfLatestToast())
        assertEquals(1, chat.uploads.size)
        // chosenFile is set through the class rather than an instance, so clearing it stops the
        // chosen file from reaching later tests.
        PictureSelection.chosenFile = null
    }
}
