/*
 * Follows the start-up screens. The splash sends a first-time user to language choice, a returning
 * user not yet seen today to the daily paywall, and one already seen today home. Language choice
 * saves the locale and opens onboarding, whose start button asks for the media permissions before
 * going home. Each route is read from the application's started intents, and nextStarted returns
 * null once none are left.
 */
package com.example.purestatusapp.ui

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.locale.LocaleHelper
import host.HostWindow
import com.example.purestatusapp.utility.AppPreferences
import com.example.purestatusapp.utility.Utils
import org.junit.Assert.assertArrayEquals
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
import res.ViewIds
import java.time.Duration
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class StartFlowTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var splash: MyFirstActivity

    private fun nextStarted(): String? = shadowOf(app).nextStartedActivity?.component?.className

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

    /** Lottie loads the splash animation on a worker thread: run the main looper until it ends. */
    private fun playSplash() {
        HostWindow.show(splash)
        // Twenty rounds, each with a 20 ms real sleep for the worker thread and 200 ms of Looper
        // time, four seconds of main-thread time in all.
        repeat(20) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        }
    }

    @Test
    fun splashSendsFirstTimeUserToLanguageAndReturningUserHome() {
        // With nothing stored yet, the splash treats the user as first-time.
        splash = Robolectric.buildActivity(MyFirstActivity::class.java).setup().get()
        playSplash()
        assertEquals(LanguageSelectionActivity::class.java.name, nextStarted())
        assertTrue(splash.isFinishing)

        AppPreferences.setFirstTimeUser(app, false)
        AppPreferences.setTodayAppOpened(app)
        splash = Robolectric.buildActivity(MyFirstActivity::class.java).setup().get()
        playSplash()
        assertEquals(MainActivity::class.java.name, nextStarted())
    }

    @Test
    fun dailyPaywallOpensOnceForAReturningFreeUserAndClosesToHome() {
        AppPreferences.setFirstTimeUser(app, false)
        splash = Robolectric.buildActivity(MyFirstActivity::class.java).setup().get()
        // The splash is already finishing right after setup, before its animation plays.
        assertTrue(splash.isFinishing)
        playSplash()
        assertEquals(PurchaseStartingActivity::class.java.name, nextStarted())
        // Exactly one start: the daily paywall opens once, and the day is marked as opened.
        assertNull(nextStarted())
        assertTrue(AppPreferences.isAppOpenedToday(app))

        val paywall = Robolectric.buildActivity(PurchaseStartingActivity::class.java).setup().get()
        paywall.findViewById<View>(ViewIds.btnClose)!!.performClick()
        assertEquals(MainActivity::class.java.name, nextStarted())
        assertTrue(paywall.isFinishing)
    }

    @Test
    fun choosingALanguageSavesItAndOpensOnboarding() {
        val activity = Robolectric.buildActivity(LanguageSelectionActivity::class.java).setup().get()
        idle()
        val list = activity.findViewById<RecyclerView>(ViewIds.rvLanguage)!!
        // After Next, the row at position 1 sets "hi" both as the saved locale and as the JVM
        // default.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        activity.findViewById<View>(ViewIds.btnNext)!!.performClick()

        assertEquals("hi", LocaleHelper.getLocale(app).language)
        assertEquals("hi", Locale.getDefault().language)
        val next = shadowOf(app).nextStartedActivity
        assertEquals(OnBoardingActivity::class.java.name, next.component?.className)
        assertTrue(activity.isFinishing)
        // The screen it opens speaks Hindi.
        val onboarding = Robolectric.buildActivity(OnBoardingActivity::class.java, next).setup().get()
        assertEquals("आगे", onboarding.findViewById<TextView>(ViewIds.nextButton)!!.text.toString())
    }

    @Test
    fun onboardingStartAsksForMediaPermissionsThenOpensHome() {
        val activity = Robolectric.buildActivity(OnBoardingActivity::class.java).setup().get()
        // Just opening onboarding clears the first-time flag.
        assertFalse(AppPreferences.isFirstTimeUser(app))
        activity.findViewById<View>(ViewIds.nextButton)!!.performClick()
        // With no permissions granted, Start requests exactly Utils.getRequiredPermissions() and
        // starts nothing yet.
        activity.findViewById<View>(ViewIds.startButton)!!.performClick()
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(Utils.getRequiredPermissions(), request.requestedPermissions)
        assertNull(nextStarted())

        // Result 0 for both entries is PackageManager.PERMISSION_GRANTED, so home starts.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0, 0))
        assertEquals(MainActivity::class.java.name, nextStarted())

        // With permissions already held, Start goes straight home.
        shadowOf(app).grantPermissions(*Utils.getRequiredPermissions())
        val again = Robolectric.buildActivity(OnBoardingActivity::class.java).setup().get()
        again.findViewById<View>(ViewIds.startButton)!!.performClick()
        assertEquals(MainActivity::class.java.name, nextStarted())

        // Opened from the drawer, Start only finishes onboarding and opens no new screen.
        val fromDrawer = Robolectric.buildActivity(
            OnBoardingActivity::class.java, Intent(app, OnBoardingActivity::class.java).putExtra("isFromDrawer", true)
        ).setup().get()
        fromDrawer.findViewById<View>(ViewIds.startButton)!!.performClick()
        assertTrue(fromDrawer.isFinishing)
        assertNull(nextStarted())
    }
}
