/*
 * Calls SuAccount the way the host does, with one shared PlatformServer and the PlayStore test
 * store. Before each test the store is reset, the plugin is initialized, and two products are
 * registered on both sides: platform game ids mapped to store ids, and store entries with type,
 * title, price in micros and currency. Each result is read through the recorded listener events
 * with await. Checks then look at platform orders, store ownership or the started activity.
 */
package com.star.union.starunion.third

import android.app.Activity
import android.content.Intent
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.PlayStore
import com.android.billingclient.api.Purchase
import com.facebook.FacebookActivity
import com.linecorp.linesdk.auth.LineLoginApi
import com.linecorp.linesdk.auth.LineLoginResult
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.PlatformServer
import stubs.PlayGamesSignIn

/** SuAccount as the host calls it: guest accounts, unknown channels, binds, Google Play payment, SKU details, share. */
@RunWith(RobolectricTestRunner::class)
class SuAccountTest : HostTest() {

    private val plugin = SuAccount()

    @Before
    fun initPlugin() {
        // PlayStore keeps its state across tests, so it is cleared before new products and
        // purchases are added.
        PlayStore.reset()
        plugin.init(app, activity)
        platform.products["cp.gem"] = PlatformServer.Product("gem_100", 1, 0.99)
        platform.products["cp.vip"] = PlatformServer.Product("vip_month", 2, 4.99)
        // Prices are in micros: 990000 is 0.99 USD, which the SKU test expects to see formatted as
        // "USD 0.99".
        PlayStore.addProduct("gem_100", BillingClient.ProductType.INAPP, "100 gems", 990000, "USD")
        PlayStore.addProduct("vip_month", BillingClient.ProductType.SUBS, "VIP month", 4990000, "USD")
    }

    private fun loginAsGuest(): String {
        // Type 3 is the login flow; the guest's account id is taken from the loginSuccess text.
        plugin.login("tourist", 3)
        return accountOf(events.await("loginSuccess tourist "))
    }

    @Test
    fun touristKeepsTheDeviceAccountAndNewAccountMakesAnother() {
        val guest = loginAsGuest()
        // A second guest login on the same device returns the same account, while loginNewAccount
        // makes a different one.
        assertEquals(guest, loginAsGuest())
        plugin.loginNewAccount()
        assertNotEquals(guest, accountOf(events.await("loginSuccess tourist ")))
    }

    @Test
    fun unknownChannelFailsTheCallbackItsTypeNames() {
        // Each flow type fails on its own callback with code 10002: type 1 on bindFailed, 2 on
        // unBindFailed, 3 on loginFailed and 4 on verifyFailed.
        plugin.login("weibo", 1)
        assertEquals("bindFailed 10002 NOT FOUND CHANNEL", events.await("bindFailed"))
        plugin.login("weibo", 2)
        assertEquals("unBindFailed 10002 NOT FOUND CHANNEL", events.await("unBindFailed"))
        plugin.login("weibo", 3)
        assertEquals("loginFailed 10002 weibo NOT FOUND CHANNEL", events.await("loginFailed"))
        plugin.verifyAccount("weibo", 4)
        assertEquals("verifyFailed 10002 NOT FOUND CHANNEL", events.await("verifyFailed"))
    }

    @Test
    fun isBindChannelFollowsTheAccountsBinds() {
        loginAsGuest()
        // gpg shows as channel 12, so this is false until the bind below succeeds.
        assertFalse(plugin.isBindChannel(12))
        PlayGamesSignIn.signIn("player-1")
        plugin.login("gpg", 1)
        events.await("bindSuccess")
        assertTrue(plugin.isBindChannel(12))
    }

    /** starts [flow] and answers the LINE login screen that it opens as [user], through SuAccount */
    private fun answerLine(user: String, flow: () -> Unit) {
        flow()
        // LINE's flow starts its login screen for a result; the test reuses that request code and
        // hands back a success result through plugin.onActivityResult, which has to pass it on to
        // LINE.
        val started = shadowOf(activity).nextStartedActivityForResult
        plugin.onActivityResult(started.requestCode, Activity.RESULT_OK, Intent().putExtra(LineLoginApi.EXTRA_RESULT,
            LineLoginResult(LineLoginResult.ResponseCode.SUCCESS, "$user.token", user, "id-token", null)))
    }

    @Test
    fun lineVerifyAfterAnotherChannelsLoginReachesLine() {
        val guest = loginAsGuest()
        answerLine("line-8") { plugin.login("line", 1) }
        events.await("bindSuccess")
        assertEquals(guest, loginAsGuest())
        answerLine("line-8") { plugin.verifyAccount("line", 4) }
        // The LINE bind shows as channel 5 on the guest account, even though a guest login came
        // between the bind and the verify.
        assertEquals("verifySuccess line $guest[5]", events.await("verifySuccess"))
    }

    @Test
    fun paidPurchaseIsOrderedConsumedAndVerified() {
        loginAsGuest()
        // With paid set the store completes the purchase; without it, as in the next test, the
        // flow ends in payCancel.
        PlayStore.paid = true
        plugin.pay("google", "cp.gem", "cp-order-1", "server-1", "role-1", events)
        // substringAfter(' ') drops the callback name and leaves the JSON argument.
        val complete = JSONObject(events.await("payComplete ").substringAfter(' '))
        assertEquals("cp-order-1", complete.getString("cp_order_id"))
        val success = JSONObject(events.await("paySuccess ").substringAfter(' '))
        assertEquals("cp-order-1", success.getString("cp_order_id"))
        assertEquals("cp.gem", success.getString("cp_product_id"))
        val purchase = JSONObject(success.getString("data"))
        assertTrue(platform.orders.getValue(purchase.getString("obfuscatedProfileId")).verified)
        assertTrue(purchase.getString("obfuscatedAccountId").startsWith("1001_"))
        // After consumption the purchase token is no longer owned in the store.
        assertFalse(PlayStore.isOwned(purchase.getString("purchaseToken")))
    }

    @Test
    fun unpaidOrUnknownPurchaseEndsWithoutPayment() {
        loginAsGuest()
        plugin.pay("google", "cp.gem", "cp-order-2", "server-1", "role-1", events)
        events.await("payCancel")
        plugin.pay("google", "cp.unknown", "cp-order-3", "server-1", "role-1", events)
        // A game product id the platform does not know fails with 202 and leaves no verified
        // order.
        assertEquals("payFailed 202 plat has no goods Ids", events.await("payFailed"))
        assertTrue(platform.orders.values.none { it.verified })
    }

    @Test
    fun skuAndSubscriptionDetailsCarryStorePricesUnderTheGamesIds() {
        plugin.loadAllSku(listOf("cp.gem"))
        val sku = JSONObject(events.await("loadSkuSuccess ").substringAfter(' ')).getJSONArray("data").getJSONObject(0)
        assertEquals("cp.gem", sku.getString("productId"))
        assertEquals("USD 0.99", sku.getString("price"))
        plugin.loadSubsDetail(listOf("cp.vip"))
        val sub = JSONObject(events.await("loadSubSuccess ").substringAfter(' ')).getJSONArray("data").getJSONObject(0)
        assertEquals("cp.vip", sub.getString("productId"))
        // Subscription details keep the store price in micros under the game's own product id.
        assertEquals(4990000, sub.getLong("price_amount_micros"))
    }

    @Test
    fun skuDetailsFailWhenThePlatformKnowsNoProduct() {
        plugin.loadAllSku(listOf("cp.none"))
        // Both SKU and subscription loading fail with code 202 when the platform has no product
        // for the id.
        events.await("loadSkuFailed 202 ")
        plugin.loadSubsDetail(listOf("cp.none"))
        events.await("loadSubFailed 202 ")
    }

    @Test
    fun orderBusnissVerifiesAnOwnedUnconsumedPurchase() {
        platform.orders["O-9"] = PlatformServer.Order("O-9", "cp-order-9", "cp.gem")
        PlayStore.addOwnedPurchase(Purchase(JSONObject().put("productId", "gem_100").put("purchaseToken", "token-9")
            .put("obfuscatedAccountId", "1001_A1_role").put("obfuscatedProfileId", "O-9").toString()))
        // orderBusniss goes through owned purchases that are not yet consumed; for O-9 it has the
        // platform verify the order and then consumes the token.
        ThirdGoogle.getInstance().orderBusniss()
        repeat(400) {
            shadowOf(android.os.Looper.getMainLooper()).idle()
            if (platform.orders.getValue("O-9").verified) return@repeat
            Thread.sleep(10)
        }
        assertTrue(platform.orders.getValue("O-9").verified)
        assertFalse(PlayStore.isOwned("token-9"))
    }

    @Test
    fun shareOpensFacebooksShareDialog() {
        plugin.share(activity, "web")
        val started = shadowOf(activity).nextStartedActivityForResult
        // Sharing starts FacebookActivity for a result from the host's activity.
        assertEquals(FacebookActivity::class.java.name, started.intent.component!!.className)
    }
}
