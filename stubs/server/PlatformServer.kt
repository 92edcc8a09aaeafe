/*
 * Stand-in for the account and payment platform (the SDK core's server, not reachable here): a MockWebServer on
 * this machine with accounts, third-party identities, products, orders and push statuses in memory. It refuses a
 * body whose RSA signature does not verify with the project's public key. A third-party token names its user as
 * the text before its first '.'.
 */
package stubs

import android.content.Context
import com.star.union.network.utils.RSAUtil
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

class PlatformServer : Dispatcher() {

    class Account(val id: String) {
        /** channel -> third-party user id */
        val binds = LinkedHashMap<Int, String>()
    }

    /** a store product the game sells: price in USD, sale_type 2 for a subscription */
    class Product(val productId: String, val saleType: Int, val usdPrice: Double)

    class Order(val orderId: String, val cpOrderId: String, val cpProductId: String) {
        var verified = false
    }

    val server = MockWebServer().also { it.dispatcher = this }
    val accounts = ConcurrentHashMap<String, Account>()
    private val devices = ConcurrentHashMap<String, String>()
    /** "channel:userId" -> account id */
    private val identities = ConcurrentHashMap<String, String>()
    val pushStatuses = ConcurrentHashMap<String, Int>()
    /** cp product id -> product */
    val products = ConcurrentHashMap<String, Product>()
    val orders = ConcurrentHashMap<String, Order>()
    private val ids = AtomicInteger(1000)
    private val publicKey = RSAUtil.getPublicKey(PUBLIC_KEY)!!

    /** starts on 127.0.0.1 and points the app's settings (manifest meta-data) at it */
    fun start(context: Context, gameId: Int = 1001): PlatformServer {
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        val metaData = shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
            .applicationInfo!!.metaData
        metaData.putString("com.elvator.sdk.server_url", server.url("/").toString())
        metaData.putInt("com.elvator.sdk.game_id", gameId)
        return this
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val body = JSONObject(request.body.clone().readUtf8())
        if (!signatureValid(body)) return answer(40003, "signature invalid")
        return synchronized(this) {
            when (request.path!!.removePrefix("/")) {
                "account/guest" -> guest(body)
                "account/third_login" -> thirdLogin(body)
                "account/verify" -> verify(body)
                "account/bind" -> bind(body)
                "account/unbind" -> unbind(body)
                "push/status" -> {
                    pushStatuses[body.getString("message_id")] = body.getInt("status")
                    answer(SUCCESS, "ok")
                }
                "pay/product_ids" -> productIds(body)
                "pay/order" -> order(body)
                "pay/verify" -> orderVerify(body)
                else -> MockResponse().setResponseCode(404)
            }
        }
    }

    /** the string RSAUtil.buildSign signs: ts first, the other keys sorted, the key the seed picks last */
    private fun signatureValid(body: JSONObject): Boolean {
        val keys = body.keys().asSequence().filter { it != "signature" }.sorted().toList()
        val seedKey = keys.getOrNull(body.optInt("seed", -1)) ?: return false
        val others = keys.filter { it != "ts" && it != seedKey }.joinToString("&") { "$it$" + body.get(it) }
        val signStr = "ts$" + body.opt("ts") + "&" + others + "&" + seedKey + "$" + body.get(seedKey)
        return try {
            RSAUtil.verify(signStr, publicKey, body.getString("signature"))
        } catch (e: Exception) {
            false
        }
    }

    private fun newAccount() = Account("A" + ids.incrementAndGet()).also { accounts[it.id] = it }

    private fun guest(body: JSONObject): MockResponse {
        val deviceId = body.getString("device_id")
        val known = devices[deviceId]?.let { accounts[it] }
        val account = if (known == null || body.getBoolean("new_account")) newAccount() else known
        devices[deviceId] = account.id
        return answer(SUCCESS, "ok", accountJson(account))
    }

    private fun userOf(body: JSONObject) = body.optString("token").substringBefore('.')

    private fun thirdLogin(body: JSONObject): MockResponse {
        val channel = body.getInt("channel")
        val userId = userOf(body)
        if (userId.isEmpty()) return answer(40001, "invalid token")
        val account = identities["$channel:$userId"]?.let { accounts[it] }
            ?: newAccount().also { it.binds[channel] = userId; identities["$channel:$userId"] = it.id }
        return answer(SUCCESS, "ok", accountJson(account).put("third_user_id", userId))
    }

    private fun verify(body: JSONObject): MockResponse {
        val account = accounts[body.getString("account_id")] ?: return answer(40004, "account not found")
        val userId = userOf(body)
        if (userId.isEmpty() || account.binds[body.getInt("channel")] != userId) {
            return answer(40005, "identity not bound to this account")
        }
        return answer(SUCCESS, "ok", accountJson(account).put("third_user_id", userId))
    }

    private fun bind(body: JSONObject): MockResponse {
        val account = accounts[body.getString("account_id")] ?: return answer(40004, "account not found")
        val channel = body.getInt("channel")
        val userId = userOf(body)
        if (userId.isEmpty()) return answer(40001, "invalid token")
        val owner = identities["$channel:$userId"]
        if (owner != null && owner != account.id) return answer(40006, "identity belongs to another account")
        account.binds[channel] = userId
        identities["$channel:$userId"] = account.id
        return answer(SUCCESS, "ok", accountJson(account))
    }

    private fun unbind(body: JSONObject): MockResponse {
        val account = accounts[body.getString("account_id")] ?: return answer(40004, "account not found")
        val channel = body.getInt("channel")
        val userId = userOf(body)
        if (userId.isEmpty() || account.binds[channel] != userId) return answer(40007, "identity not bound")
        account.binds.remove(channel)
        identities.remove("$channel:$userId")
        return answer(SUCCESS, "ok", accountJson(account).put("unbind_userid", userId))
    }

    private fun productIds(body: JSONObject): MockResponse {
        val list = JSONArray()
        for (cpId in body.getString("cp_product_ids").split(",")) {
            val product = products[cpId] ?: continue
            list.put(JSONObject().put("cp_product_id", cpId).put("product_id", product.productId)
                .put("sale_type", product.saleType))
        }
        return answer(SUCCESS, "ok", JSONObject().put("product_ids", list))
    }

    private fun order(body: JSONObject): MockResponse {
        val cpProductId = body.getString("cp_product_id")
        if (!products.containsKey(cpProductId)) return answer(40008, "product not found")
        if (!accounts.containsKey(body.getString("account_id"))) return answer(40004, "account not found")
        val order = Order("O" + ids.incrementAndGet(), body.getString("cp_order_id"), cpProductId)
        orders[order.orderId] = order
        return answer(SUCCESS, "ok", JSONObject().put("order_id", order.orderId))
    }

    private fun orderVerify(body: JSONObject): MockResponse {
        val order = orders[body.getString("order_id")] ?: return answer(40009, "order not found")
        val product = products[order.cpProductId]!!
        if (product.productId != body.getString("product_id")) return answer(40010, "product does not match")
        if (body.optString("purchase_token").isEmpty()) return answer(40011, "no purchase token")
        order.verified = true
        return answer(SUCCESS, "ok", JSONObject().put("cp_order_id", order.cpOrderId)
            .put("cp_product_id", order.cpProductId).put("product_id", product.productId)
            .put("order_id", order.orderId).put("sand_box", false).put("usd_price", product.usdPrice)
            .put("trans_date", java.time.LocalDateTime.now().withNano(0).toString()))
    }

    private fun accountJson(account: Account): JSONObject {
        val binds = JSONArray()
        account.binds.forEach { (channel, _) -> binds.put(JSONObject().put("identity_type", channel)) }
        return JSONObject().put("account_id", account.id).put("bind_infos", binds)
    }

    private fun answer(code: Int, message: String, data: JSONObject? = null) = MockResponse().setBody(
        JSONObject().put("code", code).put("message", message).putOpt("data", data).toString())

    companion object {
        const val SUCCESS = 20000

        /** the public half of the project's key pair; RSAUtil holds the private half */
        const val PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAoIgEFvTn7lk6WHLG6sDI4EpENsARv4RYBij1xxu3RxtvA56Ov4uWtf6/4set0VczihP+f1gaoCbhb0yEvpFfLzRw3a8y8LB7UbulZurZiTWnsX6o4Q/jdQnO4AQBjdiJAaKa7aUqVKjXT7dBuBelo5DDQm4AmOyAtkyZBHmKgB0QvrOAkXoe1uhdcshFAv1SmKqhsEFZYJiC395hNWQZW3YxGbYIMQNKWIGAJyh+ajb36iGubMMJNAKRauBfm0Cpx5jPQFyJjDvt1aedor0U+QWB9TZu9XxWW+JzXqgcW9Kq6J8PPLqMipiv6RYDgVVyGuevUi847AO5bSqc/cuHyQIDAQAB"
    }
}
