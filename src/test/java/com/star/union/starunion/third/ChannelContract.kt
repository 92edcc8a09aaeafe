package com.star.union.starunion.third

import android.Manifest
import android.app.Activity
import com.star.union.network.StarUnionSDK
import com.star.union.starunion.Utils.StarUnionUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.PlatformServer

/** The host's part: the platform stand-in, the game's activity and a listener registered with the core. */
abstract class HostTest {

    protected val app = RuntimeEnvironment.getApplication()
    protected lateinit var platform: PlatformServer
    protected lateinit var activity: Activity
    protected val events = RecordingListener()

    @Before
    fun startHost() {
        // Android grants the manifest's normal permissions at install; Robolectric leaves it to the test
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET)
        platform = PlatformServer().start(app)
        StarUnionSDK.getInstance().init(app)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val listeners = StarUnionSDK.getInstance().elvaTorListeners
        // The core shares this list. It is locked while replaced so that only this test's listener
        // gets callbacks, not one left by an earlier test.
        synchronized(listeners) { listeners.clear(); listeners.add(events) }
    }

    @After
    fun stopPlatform() {
        platform.server.shutdown()
    }

    /**
     * Takes the last word and drops the bound-channel list: "loginSuccess tourist A1[5]" gives
     * "A1".
     */
    protected fun accountOf(event: String) = event.split(" ").last().substringBefore('[')
}

/**
 * The jobs every login channel runs through the platform: login, bind and unbind, verify, reuse of the last token,
 * the user's cancel, a sign-in service error and a platform refusal. Each channel says how its sign-in screen
 * answers.
 */
abstract class ChannelContract : HostTest() {

    /**
     * channel is the identity type an account lists once bound; name is the channel string that
     * login events carry.
     */
    abstract val channel: Int
    abstract val name: String

    /** starts the channel's flow [type] and answers its sign-in screen as [user] */
    abstract fun signIn(type: Int, user: String)

    /** starts the channel's flow [type] and the user cancels the sign-in */
    abstract fun cancel(type: Int)

    /** starts the channel's flow [type] and the sign-in service fails */
    abstract fun serviceError(type: Int)

    @Test
    fun loginGivesTheIdentitysAccount() {
        // Flow types used here: 1 bind, 2 unbind, 3 login, 4 verify, 5 login with the kept token.
        signIn(3, "$name-1")
        // The trailing space keeps a channel whose name is a prefix of another from matching its
        // events.
        val first = accountOf(events.await("loginSuccess $name "))
        signIn(3, "$name-1")
        assertEquals(first, accountOf(events.await("loginSuccess $name ")))
        signIn(3, "$name-2")
        assertNotEquals(first, accountOf(events.await("loginSuccess $name ")))
    }

    @Test
    fun bindThenUnbind() {
        // Logs in a fresh guest account, which the channel flows below bind to.
        StarUnionSDK.getInstance().buildAccount(true)
        val guest = accountOf(events.await("loginSuccess tourist "))
        signIn(1, "$name-3")
        assertEquals("bindSuccess $guest[$channel]", events.await("bindSuccess"))
        // Saves a token under the identity, so the check after unbind shows that unbinding cleared
        // it.
        StarUnionUtil.saveDataToSharedPreferences(activity, "$name-3", "saved token")
        signIn(2, "$name-3")
        assertEquals("unBindSuccess $guest[]", events.await("unBindSuccess"))
        assertEquals("", StarUnionUtil.getDataFromSharedPreferences(activity, "$name-3"))
    }

    @Test
    fun verifyAcceptsOnlyTheBoundIdentity() {
        signIn(3, "$name-4")
        val account = accountOf(events.await("loginSuccess $name "))
        signIn(4, "$name-4")
        assertEquals("verifySuccess $name $account[$channel]", events.await("verifySuccess"))
        signIn(4, "$name-5")
        // Verify with an identity not bound to the account is refused with platform code 40005.
        assertEquals("verifyFailed 40005 identity not bound to this account", events.await("verifyFailed"))
    }

    @Test
    open fun reuseOfTheLastTokenLogsInThroughGpg() {
        signIn(3, "$name-6")
        val account = accountOf(events.await("loginSuccess $name "))
        // the channel keeps its token; type 5 hands it to ThirdGPG's flow login
        login(5)
        assertEquals(account, accountOf(events.await("loginSuccess $name ")))
    }

    /** calls the channel's login(type) with no sign-in screen to answer */
    abstract fun login(type: Int)

    @Test
    fun cancelReachesTheCancelCallbacks() {
        cancel(3)
        events.await("cancelLogin")
        cancel(1)
        events.await("cancelBind")
        cancel(4)
        events.await("verifyCancel")
    }

    @Test
    open fun serviceErrorReachesTheFailureCallbacks() {
        serviceError(3)
        // A sign-in service error reaches login and bind as code 104; open so channels can
        // override it.
        events.await("loginFailed 104 $name ")
        serviceError(1)
        events.await("bindFailed 104 ")
    }

    @Test
    fun platformRefusalReachesTheFailureCallback() {
        // The first login ties the identity to its own account, so binding it to a new guest is
        // refused with 40006.
        signIn(3, "$name-7")
        events.await("loginSuccess $name ")
        StarUnionSDK.getInstance().buildAccount(true)
        events.await("loginSuccess tourist ")
        signIn(1, "$name-7")
        assertEquals("bindFailed 40006 identity belongs to another account", events.await("bindFailed"))
    }
}
