/*
 * Runs the channel contract against ThirdLine with the LINE SDK under Robolectric. Each flow calls
 * login and checks that the started activity carries the LINE login action and the expected
 * channel_id extra. It then passes onActivityResult a LineLoginResult under EXTRA_RESULT, with
 * response code SUCCESS, CANCEL or SERVER_ERROR. Flow 4 also goes through login here, like every
 * other type.
 */
package com.star.union.starunion.third

import android.app.Activity
import android.content.Intent
import com.linecorp.linesdk.auth.LineLoginApi
import com.linecorp.linesdk.auth.LineLoginResult
import com.linecorp.linesdk.auth.LineLoginResult.ResponseCode
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ThirdLineTest : ChannelContract() {

    override val channel = 5
    override val name = "line"

    @Before
    fun initLine() {
        ThirdLine.getInstance().init(activity)
    }

    override fun login(type: Int) = ThirdLine.getInstance().login(type)

    /** starts flow [type]; the LINE login screen opens with the app's channel id and answers [result] */
    private fun answer(type: Int, result: LineLoginResult) {
        login(type)
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(LineLoginApi.ACTION_LOGIN, started.intent.action)
        assertEquals("1650000000", started.intent.getStringExtra("channel_id"))
        ThirdLine.getInstance().onActivityResult(started.requestCode, Activity.RESULT_OK,
            Intent().putExtra(LineLoginApi.EXTRA_RESULT, result))
    }

    override fun signIn(type: Int, user: String) =
        answer(type, LineLoginResult(ResponseCode.SUCCESS, "$user.${System.nanoTime()}", user, "id-token", null))

    override fun cancel(type: Int) = answer(type, LineLoginResult(ResponseCode.CANCEL, null, null, null, "canceled"))

    override fun serviceError(type: Int) =
        answer(type, LineLoginResult(ResponseCode.SERVER_ERROR, null, null, null, "line server error"))
}
