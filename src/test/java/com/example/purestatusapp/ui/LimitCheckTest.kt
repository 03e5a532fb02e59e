/*
 * Runs the splash against an AppServer started fresh in a temporary folder for each test. It
 * checks that the server's access setting, not the stored lifetime purchase, decides the feature
 * flag. createMedia registers a media through the app's own Retrofit calls, so the stored
 * last-media id is one the server knows.
 */
package com.example.purestatusapp.ui

import android.app.Application
import android.os.Looper
import com.example.purestatusapp.retrofit.RetrofitClient
import com.example.purestatusapp.utility.AppPreferences
import com.example.purestatusapp.utility.Utils
import host.HostWindow
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.AppServer
import java.time.Duration

/** The splash's limit check against the running server replacement. */
@RunWith(RobolectricTestRunner::class)
class LimitCheckTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var server: AppServer

    @Before
    fun startServer() {
        server = AppServer(AppServer.APP_SETTINGS, AppServer.SERVER_SETTINGS, folder.root.toPath())
        server.start()
    }

    @After
    fun stopServer() = server.stop()

    companion object {
        /** Uploads one clip and records it as a media through the app's own calls; returns the media id. */
        fun createMedia(app: Application): String {
            val api = RetrofitClient.createApiService(app)
            val token = RetrofitClient.readToken(app)
            val number = api.getCompanyNumber("live", "android", token).execute().body()!!.data!!
            val file = MultipartBody.Part.createFormData("file", "clip.mp4", "clip".toRequestBody("video/mp4".toMediaType()))
            val uploaded = runBlocking {
                RetrofitClient.createGraphApiService().uploadMedia(
                    number.phoneNumberId!!.toLong(), "whatsapp".toRequestBody(), file, "Bearer " + number.token
                ).body()!!.id!!
            }
            val media = api.createMedia(number.companyNumberId, "[$uploaded]", "1", 0, "en", 0, "android", token).execute()
            return media.body()!!.data!!.id!!
        }
    }

    private fun launchSplashAndWait(until: () -> Boolean) {
        // The user is marked not first-time and already opened today, and permissions are granted,
        // so the splash skips the language and daily paywall routes.
        AppPreferences.setFirstTimeUser(app, false)
        AppPreferences.setTodayAppOpened(app)
        shadowOf(app).grantPermissions(*Utils.getRequiredPermissions())
        HostWindow.show(Robolectric.buildActivity(MyFirstActivity::class.java).setup().get())
        // Up to 100 rounds, each with a 20 ms real sleep and 50 ms of Looper time. The loop
        // returns early once until holds; otherwise it just ends and leaves the assertion to fail.
        repeat(100) {
            if (until()) return
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    @Test
    fun serverAccessDecidesLifetimeAccess() {
        AppPreferences.setLastOptimizedMediaId(app, createMedia(app))
        AppPreferences.setInUserLifeTimePurchased(app, true)
        launchSplashAndWait { !AppPreferences.isFeatureEnabled(app) }
        assertFalse(AppPreferences.isFeatureEnabled(app))

        // The same stored media id is checked on the second launch, now with access 1 on the
        // server.
        server.setAccess(1)
        launchSplashAndWait { AppPreferences.isFeatureEnabled(app) }
        assertTrue(AppPreferences.isFeatureEnabled(app))
    }
}
