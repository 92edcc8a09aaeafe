/*
 * Stand-in for the web SDK's open gateway (not reachable here): a MockWebServer on this machine that keeps the
 * common config values and the submitted activity events in memory, and refuses a request whose Sign header is
 * not what SignUtil's rule gives for it.
 */
package stubs

import com.elvator.sdk.web.network.ApiConstant
import com.elvator.sdk.web.network.SignUtil
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

class GatewayServer : Dispatcher() {

    val server = MockWebServer().also { it.dispatcher = this }

    /** module_code -> value */
    val configValues = ConcurrentHashMap<String, String>()

    /** bodies received by sdk_manager/sdk_activity/submit */
    val submitted = CopyOnWriteArrayList<JSONObject>()

    /** starts on 127.0.0.1 and points ApiConstant's own setting (a type outside 0/1/3/4) at it */
    fun start(): GatewayServer {
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0)
        ApiConstant.environmentType = 2
        ApiConstant.OPEN_GATEWAY_BASE_URLS[ApiConstant.defaultUrlIndex] = server.url("/").toString()
        return this
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val body = request.body.clone().readUtf8()
        if (request.getHeader("Sign") != SignUtil.getSignStr(body, request.headers)) {
            return MockResponse().setResponseCode(401)
        }
        return when (request.path) {
            "/" + ApiConstant.COMMON_CONFIG -> {
                val value = configValues[JSONObject(body).optString("module_code")]
                if (value == null) answer(40004, "config not found", null)
                else answer(ApiConstant.SUCCESS_CODE, "ok", JSONObject().put("value", value))
            }
            "/" + ApiConstant.SDK_ACTIVITY_SUBMIT -> {
                submitted.add(JSONObject(body))
                answer(ApiConstant.SUCCESS_CODE, "ok", null)
            }
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun answer(code: Int, message: String, data: JSONObject?) = MockResponse().setBody(
        JSONObject().put("code", code).put("message", message).putOpt("data", data).toString())
}
