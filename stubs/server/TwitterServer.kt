/*
 * Stand-in for Twitter's OAuth 1.0a service (not reachable here): a MockWebServer on this machine that checks each
 * request's HMAC-SHA1 signature against its consumer key and secret, and issues request and access tokens from
 * its state. The user's part on the authorize page is approve() or deny(), which give the callback URL the page
 * would redirect to. An access token names its user as the text before its first '.'.
 */
package stubs

import android.content.Context
import android.net.Uri
import com.star.union.starunion.Utils.TwitterOauth
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Shadows.shadowOf

class TwitterServer(private val consumerKey: String = "tw-consumer", private val consumerSecret: String = "tw-secret") :
    Dispatcher() {

    private class RequestToken(val secret: String, val callback: String) {
        var verifier: String? = null
        var userId: String? = null
    }

    val server = MockWebServer().also { it.dispatcher = this }
    private val requestTokens = ConcurrentHashMap<String, RequestToken>()

    /** starts on 127.0.0.1 and points the app's Twitter settings (manifest meta-data) at it */
    fun start(context: Context): TwitterServer {
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        val metaData = shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
            .applicationInfo!!.metaData
        metaData.putString("com.elvator.sdk.twitter_base_url", server.url("/").toString())
        metaData.putString("com.elvator.sdk.twitter_consumer_key", consumerKey)
        metaData.putString("com.elvator.sdk.twitter_consumer_secret", consumerSecret)
        return this
    }

    /** the user signs in as userId on the authorize page and allows the app */
    fun approve(authorizeUrl: String, userId: String): String {
        val token = Uri.parse(authorizeUrl).getQueryParameter("oauth_token")!!
        val requestToken = requestTokens.getValue(token)
        requestToken.userId = userId
        requestToken.verifier = UUID.randomUUID().toString()
        return "${requestToken.callback}?oauth_token=$token&oauth_verifier=${requestToken.verifier}"
    }

    /** the user refuses on the authorize page */
    fun deny(authorizeUrl: String): String {
        val token = Uri.parse(authorizeUrl).getQueryParameter("oauth_token")!!
        return "${requestTokens.getValue(token).callback}?denied=$token"
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val params = oauthParams(request.getHeader("Authorization") ?: "")
        val url = request.requestUrl.toString()
        return when (request.path) {
            "/oauth/request_token" -> {
                if (!signed(url, params, "")) return MockResponse().setResponseCode(401)
                val token = UUID.randomUUID().toString()
                requestTokens[token] = RequestToken(UUID.randomUUID().toString(), params["oauth_callback"] ?: "")
                MockResponse().setBody("oauth_token=$token&oauth_token_secret=${requestTokens[token]!!.secret}" +
                        "&oauth_callback_confirmed=true")
            }
            "/oauth/access_token" -> {
                val requestToken = requestTokens[params["oauth_token"]] ?: return MockResponse().setResponseCode(401)
                if (!signed(url, params, requestToken.secret) || requestToken.verifier == null ||
                    requestToken.verifier != params["oauth_verifier"]) return MockResponse().setResponseCode(401)
                // The request token is spent here, so a second exchange of it gets 401, as on
                // Twitter.
                requestTokens.remove(params["oauth_token"])
                val userId = requestToken.userId!!
                MockResponse().setBody("oauth_token=$userId.${UUID.randomUUID()}&oauth_token_secret=" +
                        "${UUID.randomUUID()}&user_id=$userId&screen_name=$userId")
            }
            else -> MockResponse().setResponseCode(404)
        }
    }

    /**
     * The signature is always checked as POST, and unlike Twitter the timestamp and nonce go
     * unchecked, so a stale or repeated request still passes.
     */
    private fun signed(url: String, params: Map<String, String>, tokenSecret: String) =
        params["oauth_consumer_key"] == consumerKey &&
                params["oauth_signature"] == TwitterOauth.signature("POST", url, params, consumerSecret, tokenSecret)

    private fun oauthParams(header: String): Map<String, String> =
        Regex("""(\w+)="([^"]*)"""").findAll(header.removePrefix("OAuth ")).associate {
            Uri.decode(it.groupValues[1]) to Uri.decode(it.groupValues[2])
        }
}
