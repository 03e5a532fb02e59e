/*
 * Exercises both paywalls with a test BillingClient, where grantPurchaseForTest makes a purchase
 * available before the flow or restore that should find it. In PurchaseActivity, a plan click
 * whose flow ends without a purchase opens a one-hour offer dialog. That offer may start again
 * only seven days after it was last shown. Every completed purchase must end acknowledged, stored,
 * broadcast and with premium shown.
 */
package com.example.purestatusapp.ui

import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import android.webkit.WebView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.example.purestatusapp.utility.AppPreferences
import com.example.purestatusapp.utility.Globals
import com.example.purestatusapp.utility.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import res.ViewIds
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class PaywallTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * Three seconds by default, so short delayed posts run too.
     */
    private fun idle(duration: Duration = Duration.ofSeconds(3)) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    /** The full paywall as the home screen and the compressors start it. */
    private fun openPaywall(): PurchaseActivity {
        val paywall = Robolectric.buildActivity(PurchaseActivity::class.java, Intent(app, PurchaseActivity::class.java))
            .setup().get()
        idle()
        return paywall
    }

    private fun texts(vararg views: TextView) = views.map { it.text.toString() }

    private fun dialogText(id: Int) = ShadowDialog.getLatestDialog().findViewById<TextView>(id)!!.text.toString()

    /** Acknowledged, stored, broadcast, and premium on screen. */
    private fun assertPremium(purchase: Purchase, premiumLayout: View) {
        assertTrue(purchase.isAcknowledged)
        assertTrue(AppPreferences.isFeatureAvailable(app))
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == Globals.purchaseBroadcastAction })
        assertEquals(View.VISIBLE, premiumLayout.visibility)
    }

    /**
     * Formats the moment days × 86,400,000 ms before now as yyyy-MM-dd HH:mm:ss in the default
     * locale.
     */
    private fun timeAgo(days: Long) =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(System.currentTimeMillis() - days * 86_400_000L))

    @Test
    fun plansShowTheirPricesAndTheFirstCancelStartsTheOneHourOffer() {
        val paywall = openPaywall()
        val b = paywall.binding
        // Prices in plan order: weekly, monthly, yearly, lifetime.
        assertEquals(listOf("$2.99", "$7.99", "$29.99", "$49.99"),
            texts(b.txtAmountWeekly, b.txtAmountMonthly, b.txtAmountYearly, b.txtAmountLifetime))

        b.weeklyPlan.performClick()
        idle()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // The offer shows about half: weekly $2.99 becomes $1.49 here, and yearly $29.99 becomes
        // $14.99 in the next test.
        assertEquals("$2.99/week", dialogText(ViewIds.subtitleText))
        assertEquals("$1.49/week", dialogText(ViewIds.detailText))
        // The footer timer starts just under an hour, so it still reads 00:59 after three idle
        // seconds.
        assertTrue(dialogText(ViewIds.footerText).matches(Regex("00:59:\\d\\d")))
        assertEquals(View.VISIBLE, b.llTimer.visibility)
        assertEquals(listOf("$2.99", "$1.49"), texts(b.tvOfferWeeklyPrice, b.txtAmountWeekly))

        // Only a flow for the _offer product completes with the purchase granted for it.
        val offerPurchase = BillingClient.grantPurchaseForTest(app, "clear_status_weekly_offer")
        // The primary button runs the offer flow, which finds the granted offer purchase and
        // closes the dialog.
        ShadowDialog.getLatestDialog().findViewById<View>(ViewIds.primaryButton)!!.performClick()
        idle()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertPremium(offerPurchase, b.premiumLayout)

        // Sixty minutes of Looper time end the offer: the timer hides, the offer price is cleared
        // and weekly goes back to $2.99.
        idle(Duration.ofMinutes(60))
        assertEquals(View.GONE, b.llTimer.visibility)
        assertEquals(listOf("", "$2.99"), texts(b.tvOfferWeeklyPrice, b.txtAmountWeekly))
    }

    @Test
    fun theOfferStartsAgainOnlySevenDaysAfterTheLastOne() {
        // Shown six days ago: the yearly click opens no offer dialog and no timer.
        AppPreferences.setCouponLastShownDate(app, timeAgo(6))
        AppPreferences.setCouponTimerEndDate(app, timeAgo(6))
        val paywall = openPaywall()
        paywall.binding.yearlyPlan.performClick()
        idle()
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(View.GONE, paywall.binding.llTimer.visibility)

        // At seven days the same click opens the offer again, though the timer end date stays six
        // days back.
        AppPreferences.setCouponLastShownDate(app, timeAgo(7))
        paywall.binding.yearlyPlan.performClick()
        idle()
        assertEquals("$14.99/year", dialogText(ViewIds.detailText))
        assertEquals(View.VISIBLE, paywall.binding.llTimer.visibility)
    }

    @Test
    fun restoreSaysOfflineThenNoneFoundThenRestoresAGrantedPurchase() {
        val paywall = openPaywall()
        // The current network is kept for restoring later. A null active network then makes
        // restore toast offline with no idle needed.
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val network = app.getSystemService(ConnectivityManager::class.java)!!.activeNetworkInfo
        connectivity.setActiveNetworkInfo(null)
        paywall.binding.restorePurchase.performClick()
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast())

        connectivity.setActiveNetworkInfo(network)
        paywall.binding.restorePurchase.performClick()
        idle()
        // With a network but nothing granted, restore finds nothing and premium stays hidden.
        assertEquals("No purchase found", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, paywall.binding.premiumLayout.visibility)

        val purchase = BillingClient.grantPurchaseForTest(app, "lifetime_pro")
        paywall.binding.restorePurchase.performClick()
        idle()
        assertPremium(purchase, paywall.binding.premiumLayout)
    }

    @Test
    fun aPurchaseCompletedInTheFlowIsAcknowledgedStoredAndBroadcast() {
        val paywall = openPaywall()
        assertEquals(View.GONE, paywall.binding.premiumLayout.visibility)
        // Granted before the click, so the monthly flow completes at once and no offer dialog
        // appears.
        val purchase = BillingClient.grantPurchaseForTest(app, "clear_status_monthly")
        paywall.binding.monthlyPlan.performClick()
        idle()
        assertPremium(purchase, paywall.binding.premiumLayout)
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun privacyPolicyOpensTheWebPageWithItsUrlAndTitle() {
        openPaywall().binding.privacyPolicy.performClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(ProfileScreenWebActivity::class.java.name, started.component?.className)

        // The web page is built from the very intent the paywall started, so its title and URL
        // come from those extras.
        val page = Robolectric.buildActivity(ProfileScreenWebActivity::class.java, started).setup().get()
        assertEquals("Privacy policy", page.findViewById<TextView>(ViewIds.webTitleText)!!.text.toString())
        assertEquals("https://privacy-policy.example/", shadowOf(page.findViewById<WebView>(ViewIds.webView)).lastLoadedUrl)
    }

    @Test
    fun dailyPaywallShowsLifetimeSellsRestoresAndGoesHomeOnBack() {
        AppPreferences.setFirstTimeUser(app, false)
        shadowOf(app).grantPermissions(*Utils.getRequiredPermissions())
        val intent = Intent(app, PurchaseStartingActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val daily = Robolectric.buildActivity(PurchaseStartingActivity::class.java, intent).setup().get()
        idle()
        val b = daily.binding
        assertEquals("$49.99/Lifetime", b.tvLifetimePrice.text.toString())
        b.btnRestore.performClick()
        idle()
        assertEquals("No purchase found", ShadowToast.getTextOfLatestToast())
        b.btnPrivacyPolicy.performClick()
        assertEquals("https://legal.example/document", shadowOf(app).nextStartedActivity.getStringExtra("loadurl"))

        // Back starts MainActivity and finishes the daily paywall.
        daily.onBackPressed()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        assertTrue(daily.isFinishing)

        val again = Robolectric.buildActivity(PurchaseStartingActivity::class.java, intent).setup().get()
        idle()
        // A second instance, with lifetime granted, completes the purchase through its buy button.
        val purchase = BillingClient.grantPurchaseForTest(app, "lifetime_pro")
        again.binding.btnBuyLifetime.performClick()
        idle()
        assertPremium(purchase, again.binding.layoutPremium)
    }
}
