/*
 * Drives StarFirebaseMessagingService as Android would, with token updates and RemoteMessages
 * built from bundles. Beside the host setup, a ChatServer is started so the token's trip to the
 * chat server can be seen. Checks use the recorded listener events, the platform's push statuses,
 * the shadowed NotificationManager and the AppsFlyer preferences. The tests cover data pushes with
 * a good body, with no body and with a broken body, and notification pushes.
 */
package com.star.union.starunion.third

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import com.star.union.starunion.unity.StarUnityActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.ChatServer

/** The push service as Android starts it, with the messages Firebase delivers. */
@RunWith(RobolectricTestRunner::class)
class StarFirebaseMessagingServiceTest : HostTest() {

    private lateinit var chat: ChatServer
    /**
     * Lazy, so the service is created on first use inside a test, after both setup methods have
     * run.
     */
    private val service by lazy { Robolectric.setupService(StarFirebaseMessagingService::class.java) }
    /**
     * A getter, so each use reads the notifications posted up to that point.
     */
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @Before
    fun startChat() {
        chat = ChatServer().start(app)
    }

    /**
     * The "google.message_id" entry sets the message id, and each extra becomes a bundle entry;
     * entries starting with "gcm.n." are read by RemoteMessage as its notification part.
     */
    private fun push(id: String, vararg extras: Pair<String, String>) = service.onMessageReceived(RemoteMessage(
        Bundle().apply { putString("google.message_id", id); extras.forEach { putString(it.first, it.second) } }))

    /**
     * Polls up to 300 times, 10 ms apart, and returns quietly on timeout, so the assertion that
     * follows reports the missing status.
     */
    private fun awaitStatus(id: String) = repeat(300) { if (platform.pushStatuses[id] == null) Thread.sleep(10) }

    @Test
    fun newTokenReachesListenersAppsFlyerAndTheChatServer() {
        service.onNewToken("fcm-token-1")
        assertEquals("onNewToken fcm-token-1", events.await("onNewToken"))
        // The token reaches the chat server asynchronously, so this polls until it arrives.
        repeat(300) { if (chat.pushTokens.isEmpty()) Thread.sleep(10) }
        assertEquals(listOf("fcm-token-1"), chat.pushTokens)
        val appsFlyer = app.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE).all.values
        assertTrue(appsFlyer.toString(), appsFlyer.any { it.toString().contains("fcm-token-1") })
    }

    @Test
    fun dataPushWithBodyReachesUnreadMessageAndReportsStatus() {
        push("m-1", "body" to """{"unread":3}""")
        assertEquals("""unReadMessage {"unread":3}""", events.await("unReadMessage"))
        awaitStatus("m-1")
        assertEquals(4, platform.pushStatuses["m-1"])
    }

    @Test
    fun dataPushWithoutBodyOrWithBrokenBodyOnlyReportsStatus() {
        push("m-2", "other" to "x")
        // Notification keys sit beside a body that is not JSON here, yet the assertions below
        // expect no callback and no notification.
        push("m-3", "body" to "not json", "gcm.n.e" to "1", "gcm.n.title" to "dropped")
        awaitStatus("m-2")
        awaitStatus("m-3")
        assertEquals(4, platform.pushStatuses["m-2"])
        assertEquals(4, platform.pushStatuses["m-3"])
        assertTrue(events.events.isEmpty())
        assertEquals(0, notifications.allNotifications.size)
    }

    @Test
    fun notificationPushPostsANotificationThatOpensTheGameOrTheClickAction() {
        push("m-4", "gcm.n.e" to "1", "gcm.n.title" to "Reward", "gcm.n.body" to "Your gift is ready")
        val posted = notifications.allNotifications.single()
        assertEquals("Reward", shadowOf(posted).contentTitle)
        assertEquals("Your gift is ready", shadowOf(posted).contentText)
        // savedIntent is the Intent that the notification's PendingIntent wraps.
        val open = shadowOf(posted.contentIntent).savedIntent
        assertEquals(StarUnityActivity::class.java.name, open.component!!.className)
        assertEquals("Your gift is ready", open.getStringExtra("body"))

        // With a click_action, the posted notification's intent carries that action.
        push("m-5", "gcm.n.e" to "1", "gcm.n.title" to "Event", "gcm.n.click_action" to "com.game.OPEN_EVENT")
        val action = notifications.allNotifications.map { shadowOf(it.contentIntent).savedIntent.action }
        assertTrue(action.contains("com.game.OPEN_EVENT"))
    }
}
