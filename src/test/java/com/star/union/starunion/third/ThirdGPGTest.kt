/*
 * Runs the channel contract against ThirdGPG, driven through the PlayGamesSignIn object from
 * stubs. Each flow sets that object's signed-in player or a failure status, then calls login. The
 * player is cleared before every test so a sign-in from one test does not carry into the next.
 */
package com.star.union.starunion.third

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.PlayGamesSignIn

@RunWith(RobolectricTestRunner::class)
class ThirdGPGTest : ChannelContract() {

    override val channel = 12
    override val name = "gpg"

    @Before
    fun initGpg() {
        PlayGamesSignIn.player = null
        ThirdGPG.getInstance().init(activity)
    }

    override fun login(type: Int) = ThirdGPG.getInstance().login(type)

    override fun signIn(type: Int, user: String) {
        PlayGamesSignIn.signIn(user)
        login(type)
    }

    override fun cancel(type: Int) {
        PlayGamesSignIn.player = null
        PlayGamesSignIn.status = 12501
        login(type)
    }

    override fun serviceError(type: Int) {
        PlayGamesSignIn.player = null
        PlayGamesSignIn.status = 8
        login(type)
    }

    /** the flow login (8) logs in with the token and channel that setThirdParam kept */
    override fun reuseOfTheLastTokenLogsInThroughGpg() {
        signIn(3, "gpg-6")
        val account = accountOf(events.await("loginSuccess gpg "))
        // This stores a token that differs from the first sign-in's, yet the test passes only if
        // login(8) ends on the same account.
        ThirdGPG.getInstance().setThirdParam("gpg-6.again", 12, "gpg")
        login(8)
        assertEquals(account, accountOf(events.await("loginSuccess gpg ")))
    }
}
