/*
 * Drives MainActivity over a MediaStore filled by TestMediaStore.add, with permissions granted and
 * a media folder made before every test. The tall w360dp-h1400dp screen lets more rows be laid out
 * at once, which tap needs, since only laid-out rows have holders. The bucket and media queries
 * finish off the main thread, so waitUntil alternates Looper runs with short real sleeps until a
 * condition holds or ten seconds pass.
 */
package com.example.purestatusapp.ui

import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.recyclerview.widget.RecyclerView
import app.locale.LocaleHelper
import com.example.purestatusapp.model.BaseGalleryMediaModel
import com.example.purestatusapp.model.GalleryMediaBucketModel
import com.example.purestatusapp.model.UwMediaPickerMediaModel
import com.example.purestatusapp.retrofit.RetrofitClient
import com.example.purestatusapp.wowStory.savestatus.activities.WowStoryMainActivity
import com.example.purestatusapp.utility.AppPreferences
import com.example.purestatusapp.utility.Utils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.time.Duration
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import res.ViewIds
import server.AppServer

/** The home screen as the start-up opens it, on media rows put into MediaStore. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1400dp")
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var dir: File

    @Before
    fun setUp() {
        TestMediaStore.install()
        shadowOf(app).grantPermissions(*Utils.getRequiredPermissions())
        dir = File(app.filesDir, "media").apply { mkdirs() }
    }

    private fun start(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup().get()

    /** Runs the main Looper (the bucket and media queries run on IO threads) until check holds. */
    private fun waitUntil(check: () -> Boolean) {
        // The deadline is checked only after a failed check, so a condition that holds on the
        // first pass never times out.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
    }

    private fun names(items: List<BaseGalleryMediaModel>) = items.map { File(it.mediaPath!!).name }

    private fun tap(recycler: RecyclerView, position: Int) {
        recycler.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun browseListsTheChosenBucketNewestFirstAndReloadsOnModeAndBucket() {
        // empty.mp4 has duration 0 and photo.jpg no duration, so only three videos are listed.
        // Their order new, clip, old follows the values 300, 200 and 100.
        TestMediaStore.add(dir, "old.mp4", 1, "Camera", 100, 5_000)
        TestMediaStore.add(dir, "new.mp4", 1, "Camera", 300, 3_725_000)
        TestMediaStore.add(dir, "clip.mp4", 2, "Download", 200, 65_000)
        TestMediaStore.add(dir, "empty.mp4", 2, "Download", 250, 0)
        TestMediaStore.add(dir, "photo.jpg", 1, "Camera", 150)
        val activity = start()
        val content = activity.binding.content

        waitUntil { activity.getVideoItems().size == 3 }
        assertEquals(listOf("new.mp4", "clip.mp4", "old.mp4"), names(activity.getVideoItems()))
        val durations = (0..2).map {
            content.mediaRecyclerView.findViewHolderForAdapterPosition(it)!!.itemView
                .findViewById<TextView>(ViewIds.videoDuration)!!.text.toString()
        }
        // Durations show as h:mm:ss from an hour up and mm:ss below. 3,725,000 ms is 1 h 2 min 5
        // s, 65,000 ms is 1 min 5 s, and 5,000 ms is 5 s.
        assertEquals(listOf("1:02:05", "01:05", "00:05"), durations)

        // Position 0 is Recents. Choosing Download by name narrows the list to its one listed
        // video.
        val buckets = (0 until content.sortSpinner.count).map { (content.sortSpinner.getItemAtPosition(it) as GalleryMediaBucketModel).name }
        assertEquals("Recents", buckets[0])
        content.sortSpinner.setSelection(buckets.indexOf("Download"))
        waitUntil { names(activity.getVideoItems()) == listOf("clip.mp4") }

        // After the mode switch the images hold photo.jpg, which is in Camera, so the earlier
        // Download choice does not narrow this list.
        content.modeGroup.setPosition(1, false)
        waitUntil { names(activity.getImageItems()) == listOf("photo.jpg") }
        assertEquals(1, content.mediaRecyclerView.adapter!!.itemCount)
    }

    @Test
    fun aMediaStoreChangeReloadsTheBucketNowShown() {
        TestMediaStore.add(dir, "camera.mp4", 1, "Camera", 100, 5_000)
        TestMediaStore.add(dir, "clip.mp4", 2, "Download", 200, 5_000)
        val activity = start()
        val spinner = activity.binding.content.sortSpinner
        waitUntil { activity.getVideoItems().size == 2 }
        spinner.setSelection((0 until spinner.count).first { (spinner.getItemAtPosition(it) as GalleryMediaBucketModel).name == "Download" })
        waitUntil { names(activity.getVideoItems()) == listOf("clip.mp4") }

        // No reselection happens here: adding a row while Download is shown must reload that
        // bucket by itself, and the new row sorts first with 300.
        TestMediaStore.add(dir, "new.mp4", 2, "Download", 300, 5_000)
        waitUntil { names(activity.getVideoItems()) == listOf("new.mp4", "clip.mp4") }
    }

    @Test
    fun photosSelectUpToEightAndTheSelectionBarShowsWhileAnyIsSelected() {
        repeat(9) { TestMediaStore.add(dir, "p$it.jpg", 1, "Camera", 100L + it) }
        val activity = start()
        val content = activity.binding.content
        content.modeGroup.setPosition(1, false)
        waitUntil { activity.getImageItems().size == 9 }
        assertEquals(View.GONE, content.selectionLayout.visibility)

        // Taps on positions 0 to 7 select eight. The ninth tap is refused with a toast and leaves
        // the count at 8.
        for (i in 0 until 8) tap(content.mediaRecyclerView, i)
        assertEquals(8, activity.getSelectedMedia().size)
        assertEquals(View.VISIBLE, content.selectionLayout.visibility)
        tap(content.mediaRecyclerView, 8)
        assertEquals("You can select up to 8 photos", ShadowToast.getTextOfLatestToast())
        assertEquals(8, activity.getSelectedMedia().size)
        // statusText starts CompressImageActivity with the selection as Gson JSON under "data";
        // the paths must match the selection in order.
        content.statusText.performClick()
        val compress = shadowOf(activity).nextStartedActivity
        assertEquals(CompressImageActivity::class.java.name, compress.component!!.className)
        val handed = Gson().fromJson<List<UwMediaPickerMediaModel>>(
            compress.getStringExtra("data"), object : TypeToken<List<UwMediaPickerMediaModel>>() {}.type)
        assertEquals(activity.getSelectedMedia().map { it.mediaPath }, handed.map { it.mediaPath })

        // Tapping a selected row deselects it and hides its overlay. Deselecting the other seven
        // empties the selection and hides the bar.
        tap(content.mediaRecyclerView, 0)
        assertEquals(7, activity.getSelectedMedia().size)
        assertTrue(activity.getSelectedMedia().none { it.mediaPath == activity.getImageItems()[0].mediaPath })
        val overlay = content.mediaRecyclerView.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(ViewIds.imageOverlay)!!
        assertEquals(View.GONE, overlay.visibility)
        for (i in 1 until 8) tap(content.mediaRecyclerView, i)
        assertEquals(View.GONE, content.selectionLayout.visibility)
    }

    @Test
    fun videoTapOpensTheEditorWithinTheLimitsAndCountsDownPastBoth() {
        // A 5,000 ms clip with fresh limits opens the editor, passing the path returned by add and
        // the duration as videoDuration.
        val path = TestMediaStore.add(dir, "clip.mp4", 1, "Camera", 100, 5_000)
        val activity = start()
        waitUntil { activity.getVideoItems().size == 1 }
        tap(activity.binding.content.mediaRecyclerView, 0)
        val editor = shadowOf(activity).nextStartedActivity
        assertEquals(VideoEditActivity::class.java.name, editor.component!!.className)
        assertEquals(path, editor.getStringExtra("path"))
        assertEquals(5_000L, editor.getLongExtra("videoDuration", 0))

        // With both the optimized count and the used credit at their limits, the next tap shows a
        // dialog instead of the editor.
        AppPreferences.setMediaOptimizedCount(app, AppPreferences.getMediaOptimizedCountLimit(app))
        AppPreferences.setCreditUsed(app, AppPreferences.getLimitFreeCredit(app))
        tap(activity.binding.content.mediaRecyclerView, 0)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val endOfDay = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 23); set(Calendar.MINUTE, 59); set(Calendar.SECOND, 59)
        }.timeInMillis
        // Counts the seconds left until 23:59:59 today; the dialog's h:m:s timer must agree within
        // 2 s. For example, at 22:00:00 the value is 7199 and the timer reads 1:59:59.
        val left = (endOfDay - System.currentTimeMillis()) / 1000
        val (h, m, s) = dialog.findViewById<TextView>(ViewIds.timerText)!!.text.split(":").map { it.toLong() }
        assertTrue(Math.abs(h * 3600 + m * 60 + s - left) <= 2)

        dialog.findViewById<View>(ViewIds.layoutProPlan)!!.performClick()
        assertEquals(PurchaseActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun videoTapWithALastMediaIdChecksTheLimitWithTheServerFirst() {
        // This server lives in the test's media folder and is stopped in finally, even when an
        // assertion fails.
        val server = AppServer(AppServer.APP_SETTINGS, AppServer.SERVER_SETTINGS, File(dir, "server").toPath())
        server.start()
        try {
            server.setAccess(1)
            val mediaId = LimitCheckTest.createMedia(app)
            // The compressor's check after its send names the media: from then on it counts.
            val api = RetrofitClient.createApiService(app)
            // This first check with the id reports 0; the tap's own check below is what brings the
            // stored count to 1.
            assertEquals(0, api.checkLimitAvailable("app", mediaId, "android", RetrofitClient.readToken(app))
                .execute().body()!!.data!!.mediaOptimizedCount)
            AppPreferences.setLastOptimizedMediaId(app, mediaId)
            TestMediaStore.add(dir, "clip.mp4", 1, "Camera", 100, 5_000)
            val activity = start()
            waitUntil { activity.getVideoItems().size == 1 }

            tap(activity.binding.content.mediaRecyclerView, 0)
            // With a last media id stored, the tap first shows a ProgressDialog and waits for the
            // server. Once the dialog closes, the flag and the count reflect the server's answer.
            val progress = ShadowDialog.getLatestDialog()
            assertTrue(progress is ProgressDialog)
            waitUntil { !progress.isShowing }
            assertTrue(AppPreferences.isFeatureEnabled(app))
            assertEquals(1, AppPreferences.getMediaOptimizedCount(app))
        } finally {
            server.stop()
        }
    }

    @Test
    fun theOtherPartsOpenThePaywallStatusSaverOnboardingAndTheLanguageChoice() {
        val activity = start()
        activity.binding.content.iconTwo.performClick()
        assertEquals(PurchaseActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        activity.binding.content.firstCard.performClick()
        assertEquals(WowStoryMainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        val drawer = activity.binding.drawerLayout
        activity.binding.content.iconOne.performClick()
        // The drawer slides while the screen is drawn.
        val frame = Canvas(Bitmap.createBitmap(drawer.width, drawer.height, Bitmap.Config.ARGB_8888))
        // Twenty 50 ms steps give the drawer one second of Looper time, each followed by a draw of
        // the decor view into an offscreen bitmap.
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            activity.window.decorView.draw(frame)
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))

        activity.binding.navHowToUse.performClick()
        val onboarding = shadowOf(activity).nextStartedActivity
        assertEquals(OnBoardingActivity::class.java.name, onboarding.component!!.className)
        assertTrue(onboarding.getBooleanExtra("isFromDrawer", false))

        activity.binding.navLanguage.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog()
        val languages = dialog.findViewById<RecyclerView>(ViewIds.rvLanguage)!!
        // The language row at position 1 is the one that yields "hi" after Next.
        tap(languages, 1)
        dialog.findViewById<View>(ViewIds.btnNext)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("hi", LocaleHelper.getLocale(app).language)
    }
}
