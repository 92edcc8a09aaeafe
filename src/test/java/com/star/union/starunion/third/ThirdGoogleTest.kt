/*
 * Runs the channel contract against Google sign-in through SuAccount, called as a host would call
 * it. Each flow starts login, or verifyAccount for type 4, and polls until the sign-in activity
 * has been started for a result. It checks that activity's request code, then answers
 * onActivityResult with an Intent in Google's sign-in extras. A success carries an account built
 * from JSON plus a success status; a failure carries only a status. The status code, which is 7
 * for serviceError, must reach loginFailed for flow 3 and bindFailed for flow 1.
 */
package com.star.union.starunion.third

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Status
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity

/** Google through SuAccount, as the host calls it: the sign-in screen's answer comes back through onActivityResult. */
@RunWith(RobolectricTestRunner::class)
class ThirdGoogleTest : ChannelContract() {

    override val channel = 2
    override val name = "google"
    private val plugin = SuAccount()

    @Before
    fun initPlugin() {
        plugin.init(app, activity)
    }

    override fun login(type: Int) = plugin.login(name, type)

    /** waits for the screen the flow starts for a result (Google's sign-out finishes on its own thread first) */
    private fun started(): ShadowActivity.IntentForResult {
        // Up to 400 rounds of draining the main looper and sleeping 10 ms, about four seconds in
        // all, give the sign-out thread time to finish before the test gives up.
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(activity).nextStartedActivityForResult?.let { return it }
            Thread.sleep(10)
        }
        fail("no sign-in screen")
        // fail() already throws, so this line is never reached; it only lets the function end
        // without returning a value.
        throw AssertionError()
    }

    private fun answer(type: Int, result: Intent) {
        if (type == 4) plugin.verifyAccount(name, type) else login(type)
        val started = started()
        assertEquals(9001, started.requestCode)
        plugin.onActivityResult(started.requestCode, Activity.RESULT_OK, result)
    }

    override fun signIn(type: Int, user: String) = answer(type, Intent()
        .putExtra("googleSignInAccount", GoogleSignInAccount.zab(JSONObject().put("id", user)
            .put("tokenId", "$user.${System.nanoTime()}").put("email", "$user@example.com")
            .put("expirationTime", Long.MAX_VALUE / 1000).put("obfuscatedIdentifier", user)
            .put("grantedScopes", JSONArray()).toString()))
        .putExtra("googleSignInStatus", Status.RESULT_SUCCESS))

    override fun cancel(type: Int) = answer(type, Intent().putExtra("googleSignInStatus", Status(12501)))

    override fun serviceError(type: Int) = answer(type, Intent().putExtra("googleSignInStatus", Status(7)))

    /** Google passes its own status code (7: network error) on */
    override fun serviceErrorReachesTheFailureCallbacks() {
        serviceError(3)
        events.await("loginFailed 7 google ")
        serviceError(1)
        events.await("bindFailed 7 ")
    }
}
