/*
 * Calls NetWorkApi against a local GatewayServer, started before and shut down after each test.
 * commonConfig makes the callback-based getCommonConfig blocking, so each test can compare its
 * value, code and message directly. The tests cover a config value the gateway holds, a business
 * error, an HTTP error and a body that is not JSON. They also check the signing headers and
 * activitySubmit.
 */
package com.elvator.sdk.web.network

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.GatewayServer

@RunWith(RobolectricTestRunner::class)
class NetWorkApiTest {

    private lateinit var gateway: GatewayServer

    @Before
    fun setUp() {
        gateway = GatewayServer().start()
    }

    @After
    fun tearDown() {
        gateway.server.shutdown()
        ApiConstant.environmentType = 1
    }

    /**
     * Holds one callback's three arguments, so a whole reply is compared in one assertEquals.
     */
    private data class Result(val value: String?, val code: Int?, val msg: String?)

    /**
     * The latch waits up to 10 seconds; if the callback never fires, result stays null and the !!
     * throws.
     */
    private fun commonConfig(): Result {
        val latch = CountDownLatch(1)
        var result: Result? = null
        NetWorkApi.getCommonConfig { value, code, msg -> result = Result(value, code, msg); latch.countDown() }
        latch.await(10, TimeUnit.SECONDS)
        return result!!
    }

    @Test
    fun commonConfigReturnsTheConfiguredValue() {
        gateway.configValues["sdk_webview_marketing_url"] = "https://market.example/page"
        assertEquals(Result("https://market.example/page", 20000, null), commonConfig())
    }

    @Test
    fun commonConfigFailures() {
        // business failure: the gateway has no value for the module
        val business = commonConfig()
        assertEquals(40004, business.code)
        assertNull(business.value)
        // HTTP failure: a base URL on which the gateway has no such route
        ApiConstant.OPEN_GATEWAY_BASE_URLS[ApiConstant.defaultUrlIndex] = gateway.server.url("/other/").toString()
        assertEquals(Result(null, 404, "Client Error"), commonConfig())
        // a body that is not JSON
        val plain = MockWebServer().apply { enqueue(MockResponse().setBody("<html>maintenance</html>")); start() }
        ApiConstant.OPEN_GATEWAY_BASE_URLS[ApiConstant.defaultUrlIndex] = plain.url("/").toString()
        val notJson = commonConfig()
        assertNull(notJson.value)
        assertNotEquals(20000, notJson.code)
        assertNotNull(notJson.msg)
        plain.shutdown()
    }

    @Test
    fun requestsAreSignedAndAChangedBodyIsRefused() {
        gateway.configValues["sdk_webview_marketing_url"] = "https://market.example/page"
        assertEquals(20000, commonConfig().code)
        // takeRequest returns the first recorded request, which is the config call made just
        // above.
        val sent = gateway.server.takeRequest()
        for (name in listOf("Sign-Version", "Xh-Source", "Xh-Os", "Key", "Request-Id", "Xh-Sdk-Version", "Sign")) {
            assertNotNull(name, sent.getHeader(name))
        }
        // The replay keeps every signed header but carries a different body, so the signature no
        // longer matches the request and the gateway answers 401.
        val replay = Request.Builder().url(sent.requestUrl!!).headers(sent.headers)
            .post("""{"module_code":"other"}""".toRequestBody()).build()
        assertEquals(401, OkHttpClient().newCall(replay).execute().code)
    }

    @Test
    fun activitySubmitSendsEventTypeOne() {
        NetWorkApi.activitySubmit("""{"activity_id":"a-7","account_id":"u-1","event_type":0}""")
        gateway.server.takeRequest(10, TimeUnit.SECONDS)
        // The request arrives before the gateway records its body, so this polls up to 100 times,
        // 20 ms apart.
        repeat(100) { if (gateway.submitted.isEmpty()) Thread.sleep(20) }
        assertEquals(1, gateway.submitted.size)
        assertEquals("a-7", gateway.submitted[0].getString("activity_id"))
        // The caller sent event_type 0, but the gateway saw 1, so activitySubmit sets event_type
        // itself.
        assertEquals(1, gateway.submitted[0].getInt("event_type"))

        NetWorkApi.activitySubmit("not json")
        // Input that is not JSON sends nothing: no request arrives within one second.
        assertNull(gateway.server.takeRequest(1, TimeUnit.SECONDS))
        assertEquals(1, gateway.submitted.size)
    }
}
