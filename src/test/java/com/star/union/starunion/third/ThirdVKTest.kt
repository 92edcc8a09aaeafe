package com.star.union.starunion.third

import android.app.Activity
import android.content.Intent
import android.content.pm.Signature
import org.junit.Before
import org.junit.runner.RunWith
import com.vk.api.sdk.internal.VKInitProvider
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ThirdVKTest : ChannelContract() {

    override val channel = 11
    override val name = "vk"

    @Before
    fun initVk() {
        // Android starts the VK SDK's provider with the app; Robolectric leaves that to the test
        Robolectric.setupContentProvider(VKInitProvider::class.java)
        // an installed app is signed; ThirdVK logs the signing certificate's fingerprint
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures =
            arrayOf(Signature("30820122300d06092a864886f70d01010105000382010f00"))
        // init runs last so it finds the provider set up and the signature in place.
        ThirdVK.getInstance().init(activity)
    }

    override fun login(type: Int) = ThirdVK.getInstance().login(type)

    /** starts flow [type]; the VK sign-in screen (282 is the VK SDK's request code) answers [resultCode] and [data] */
    private fun answer(type: Int, resultCode: Int, data: Intent) {
        login(type)
        // The answer goes back with whatever request code the started screen used.
        val started = shadowOf(activity).nextStartedActivityForResult
        ThirdVK.getInstance().onActivityResult(started.requestCode, resultCode, data)
    }

    override fun signIn(type: Int, user: String) = answer(type, Activity.RESULT_OK, Intent()
        .putExtra("access_token", "$user.${System.nanoTime()}").putExtra("user_id", user.substringAfter('-'))
        .putExtra("email", "$user@example.com"))

    override fun cancel(type: Int) = answer(type, Activity.RESULT_CANCELED, Intent())

    /**
     * An error extra with RESULT_OK; ThirdVK takes it as a cancel, as the test below shows.
     */
    override fun serviceError(type: Int) = answer(type, Activity.RESULT_OK, Intent().putExtra("error", "server error"))

    /** the VK SDK reports every failed sign-in with code 1, which ThirdVK takes as the user's cancel */
    override fun serviceErrorReachesTheFailureCallbacks() {
        serviceError(3)
        events.await("cancelLogin")
        serviceError(1)
        events.await("cancelBind")
    }
}
