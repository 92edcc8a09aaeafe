/*
 * Runs the channel contract against ThirdTwitter, with a TwitterServer started for the app before
 * each test. For sign-in and cancel, the test waits for a new dialog holding the authorize
 * WebView. It then drives the page by handing the page's client the URL the server builds for
 * approval or denial. Flows other than 3 cancel by closing the dialog instead. A service error
 * swaps the consumer secret in the app's manifest metadata before login, so the server refuses the
 * app.
 */
package com.star.union.starunion.third

import android.app.Dialog
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.TwitterServer

@RunWith(RobolectricTestRunner::class)
class ThirdTwitterTest : ChannelContract() {

    override val channel = 6
    override val name = "twitter"
    private lateinit var twitter: TwitterServer
    /**
     * Holds the dialog returned last, so a later flow waits for a fresh page rather than taking
     * the one still reported as latest.
     */
    private var lastPage: Dialog? = null

    @Before
    fun startTwitter() {
        twitter = TwitterServer().start(app)
        ThirdTwitter.getInstance().init(activity)
    }

    override fun login(type: Int) = ThirdTwitter.getInstance().login(type)

    /** starts flow [type] and waits for the authorize page that TwitterOauth shows */
    private fun authorizePage(type: Int): Pair<Dialog, WebView> {
        login(type)
        // 400 rounds of idling the main looper with 10 ms sleeps give the page roughly four
        // seconds to appear.
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            val dialog = ShadowDialog.getLatestDialog()
            if (dialog != null && dialog !== lastPage) {
                lastPage = dialog
                return dialog to dialog.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
            }
            Thread.sleep(10)
        }
        fail("no authorize page")
        throw AssertionError()
    }

    override fun signIn(type: Int, user: String) {
        val (_, page) = authorizePage(type)
        shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, twitter.approve(shadowOf(page).lastLoadedUrl, user))
    }

    override fun cancel(type: Int) {
        val (dialog, page) = authorizePage(type)
        if (type == 3) {
            shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, twitter.deny(shadowOf(page).lastLoadedUrl))
        } else {
            dialog.cancel()
        }
    }

    override fun serviceError(type: Int) {
        // the service refuses the app: its consumer secret is not the app's
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData
            .putString("com.elvator.sdk.twitter_consumer_secret", "not-the-secret")
        login(type)
    }
}
