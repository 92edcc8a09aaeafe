/*
 * Checks that ThirdStarWeb hands init's key and its debug flag to the web SDK, and that jumpWeb
 * opens the marketing page. A local GatewayServer serves the configured marketing URL, and the
 * test reads the Key header of the first request it receives. The test then polls the main looper
 * for up to 100 rounds of 50 ms until the application starts an activity, and expects a VIEW
 * intent on that URL with account_id appended. tearDown stops the server and puts back the static
 * ApiConstant and SWCommonUtils settings so later tests do not inherit them.
 */
package com.star.union.starunion.third

import android.content.Intent
import android.os.Looper
import com.elvator.sdk.web.network.ApiConstant
import com.elvator.sdk.web.utils.SWCommonUtils
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.GatewayServer

@RunWith(RobolectricTestRunner::class)
class ThirdStarWebTest {

    private val gateway = GatewayServer().start()

    @After
    fun tearDown() {
        gateway.server.shutdown()
        ApiConstant.environmentType = 1
        SWCommonUtils.isDebug = false
    }

    @Test
    fun initSetDebugAndJumpWebReachTheWebSdk() {
        val web = ThirdStarWeb.getInstance()
        web.init("game-1", 3, "client-key", "client-secret", "google")
        web.setDeBug(true)
        assertTrue(SWCommonUtils.isDebug)

        gateway.configValues["sdk_webview_marketing_url"] = "https://market.example/page"
        val app = RuntimeEnvironment.getApplication()
        web.jumpWeb(app, "u-42")
        // the gateway accepted the request signed with the key init gave
        assertEquals("client-key", gateway.server.takeRequest(10, TimeUnit.SECONDS)!!.getHeader("Key"))
        var started: Intent? = null
        for (i in 0 until 100) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
            started = shadowOf(app).nextStartedActivity ?: continue
            break
        }
        assertEquals(Intent.ACTION_VIEW, started!!.action)
        assertEquals("https://market.example/page?account_id=u-42", started.dataString)
    }
}
