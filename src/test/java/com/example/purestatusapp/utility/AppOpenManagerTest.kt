/*
 * Checks when the app-open ad manager asks for an ad by counting AppOpenAd.loadRequests across
 * real activity lifecycles. The test first installs InitializationProvider so
 * ProcessLifecycleOwner runs. Each leave-and-return then pauses and stops a screen, restarts and
 * resumes it, and reads how many load requests that caused.
 */
package com.example.purestatusapp.utility

import android.os.Looper
import androidx.startup.InitializationProvider
import com.example.purestatusapp.ui.MainActivity
import com.example.purestatusapp.ui.MyFirstActivity
import com.google.android.gms.ads.appopen.AppOpenAd
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * Robolectric installs none of the manifest's content providers: the test installs androidx.startup's
 * InitializationProvider, as the device does when the process starts, which starts ProcessLifecycleOwner.
 * A sandbox's statics outlive its tests, and ProcessLifecycleOwner would keep the AppOpenManager of every
 * earlier test's MyApplication as an observer; so this class has a sandbox of its own (the instrumented
 * package named below holds nothing) and one test: one process with one AppOpenManager, as on a device.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["appopen.sandbox"])
class AppOpenManagerTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * One second of main-looper time lets ProcessLifecycleOwner deliver its delayed background
     * event before the next step.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /** The user leaves the app and comes back to the same screen; returns how many ads that asked for. */
    private fun leaveAndReturn(screen: ActivityController<*>): Int {
        val before = AppOpenAd.loadRequests()
        screen.pause().stop()
        idle()
        screen.restart().resume()
        idle()
        return AppOpenAd.loadRequests() - before
    }

    @Test
    fun eachReturnAsksAFreeUserForAnAdButNotOverTheSplashNorWhenAdFree() {
        // The authority is the package name plus .androidx-startup, the one InitializationProvider
        // is registered under.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
        val before = AppOpenAd.loadRequests()
        val home = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        // Opening the home screen pre-loads exactly one ad.
        assertEquals(before + 1, AppOpenAd.loadRequests())
        assertEquals(1, leaveAndReturn(home))
        assertEquals(1, leaveAndReturn(home))

        // An ad-free user must cause no request. The flag is then set back so the splash steps
        // below run as a free user.
        AppPreferences.setInAppPurchased(app, true)
        assertEquals(0, leaveAndReturn(home))
        AppPreferences.setInAppPurchased(app, false)

        // The user backs out and opens the app again: the splash's own start pre-loads an ad (the manager
        // shows none over it); coming back to the splash asks for none.
        home.pause().stop().destroy()
        idle()
        val splash = Robolectric.buildActivity(MyFirstActivity::class.java).setup()
        idle()
        assertEquals(0, leaveAndReturn(splash))
    }
}
