/*
 * Records each listener and pay callback as one line of text in a shared list. Tests then wait for
 * a callback by its prefix with await. await idles the main looper between polls and removes each
 * entry it returns, so the same event can be awaited again. An AccountInfo is recorded through
 * describe, which lets the tests compare account ids and bound channels as plain strings.
 */
package com.star.union.starunion.third

import android.os.Looper
import com.star.union.network.entity.response.AccountInfo
import com.star.union.network.listener.IStarUnionListener
import com.star.union.network.plugin.interfaces.OnPayListener
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/**
 * A game's listener (and pay listener) that records each callback as "name arg arg…"; an account shows as its id and
 * bound channels.
 */
class RecordingListener : IStarUnionListener, OnPayListener {

    /**
     * The list is synchronized because callbacks may come from other threads while the test thread
     * reads it; await also holds its lock while searching.
     */
    val events: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

    private fun add(vararg parts: Any?) {
        // Arguments are joined with single spaces; a null argument is written as "null".
        events.add(parts.joinToString(" ") { if (it is AccountInfo) describe(it) else it.toString() })
    }

    /** runs the main looper until a callback whose text starts with [prefix] has come, and returns it */
    fun await(prefix: String): String {
        // Up to 400 tries, 10 ms apart, idling the main looper each time so callbacks posted to it
        // are delivered.
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            // The matched entry is removed, so a later await with the same prefix needs a new
            // callback; loginGivesTheIdentitysAccount depends on this when it logs in three times.
            synchronized(events) { events.firstOrNull { it.startsWith(prefix) } }?.let { events.remove(it); return it }
            Thread.sleep(10)
        }
        fail("no callback '$prefix' in $events")
        // fail always throws, and this throw only gives the function its String result type.
        throw AssertionError()
    }

    override fun onNewToken(token: String?) = add("onNewToken", token)
    override fun unReadMessage(json: String?) = add("unReadMessage", json)
    override fun loginSuccess(channel: String?, info: AccountInfo?) = add("loginSuccess", channel, info)
    override fun loginFailed(code: Int, channel: String?, msg: String?) = add("loginFailed", code, channel, msg)
    override fun cancelLogin() = add("cancelLogin")
    override fun bindSuccess(info: AccountInfo?) = add("bindSuccess", info)
    override fun bindFailed(code: Int, msg: String?) = add("bindFailed", code, msg)
    override fun cancelBind() = add("cancelBind")
    override fun unBindSuccess(info: AccountInfo?) = add("unBindSuccess", info)
    override fun unBindFailed(code: Int, msg: String?) = add("unBindFailed", code, msg)
    override fun cancelUnBind() = add("cancelUnBind")
    override fun verifySuccess(channel: String?, info: AccountInfo?) = add("verifySuccess", channel, info)
    override fun verifyFailed(code: Int, msg: String?) = add("verifyFailed", code, msg)
    override fun verifyCancel() = add("verifyCancel")
    override fun loadSkuSuccess(skuInfosJson: String?) = add("loadSkuSuccess", skuInfosJson)
    override fun loadSkuFailed(code: Int, msg: String?) = add("loadSkuFailed", code, msg)
    override fun loadSubSuccess(skuInfosJson: String?) = add("loadSubSuccess", skuInfosJson)
    override fun loadSubFailed(code: Int, msg: String?) = add("loadSubFailed", code, msg)
    override fun payFailed(code: Int, msg: String?) = add("payFailed", code, msg)
    override fun payCancel() = add("payCancel")
    override fun paySuccess(json: String?) = add("paySuccess", json)
    override fun payComplete(json: String?) = add("payComplete", json)

    companion object {
        // Example: account A1 bound to channels 12 and 5 gives "A1[12, 5]", and no binds give
        // "A1[]"; accountOf cuts the text at '[' to get the id.
        fun describe(info: AccountInfo) = info.account_id + info.bind_infos.map { it.identity_type }
    }
}
