/*
 * Runs the shared channel contract against Facebook login reached through SuAccount under
 * Robolectric. The plugin is initialised with the contract's app and activity before each test.
 * Each flow starts a login, or verifyAccount for type 4, then takes the activity the Facebook SDK
 * started for a result and reads the LoginClient.Request packed into its intent. It then feeds
 * onActivityResult a token, cancel or error result built from that same request.
 */
package com.star.union.starunion.third

import android.app.Activity
import android.content.Intent
import com.facebook.AccessToken
import com.facebook.login.LoginClient
import com.facebook.login.LoginFragment
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Facebook through SuAccount: the Facebook SDK's login screen answers through onActivityResult. */
@RunWith(RobolectricTestRunner::class)
class ThirdFBTest : ChannelContract() {

    override val channel = ThirdFB.CHANNEL
    override val name = "facebook"
    private val plugin = SuAccount()

    @Before
    fun initPlugin() {
        plugin.init(app, activity)
    }

    override fun login(type: Int) = plugin.login(name, type)

    private fun answer(type: Int, resultCode: Int = Activity.RESULT_OK, result: (LoginClient.Request) -> LoginClient.Result) {
        // Type 4 goes through verifyAccount rather than login, so every answer helper routes it
        // there; all other types go through login.
        if (type == 4) plugin.verifyAccount(name, type) else login(type)
        val started = shadowOf(activity).nextStartedActivityForResult
        val request = started.intent.getBundleExtra(LoginFragment.REQUEST_KEY)!!
            .getParcelable<LoginClient.Request>(LoginFragment.EXTRA_REQUEST)!!
        plugin.onActivityResult(started.requestCode, resultCode,
            Intent().putExtra(LoginFragment.RESULT_KEY, result(request)))
    }

    override fun signIn(type: Int, user: String) = answer(type) {
        // System.nanoTime() is appended to the token so two sign-ins of the same user get
        // different tokens; the user string also serves as the user id.
        LoginClient.Result.createTokenResult(it, AccessToken("$user.${System.nanoTime()}", it.applicationId, user,
            it.permissions, null, null, null, null, null, null))
    }

    override fun cancel(type: Int) = answer(type, Activity.RESULT_CANCELED) { LoginClient.Result.createCancelResult(it, "canceled") }

    override fun serviceError(type: Int) = answer(type) { LoginClient.Result.createErrorResult(it, "login error", null) }
}
