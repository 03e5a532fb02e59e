/*
 * Opens ViewpagerActivity from the status saver's grids the way a tap does, by replaying the
 * intent the list started. The tests check paging, video playback, saving, sharing, deleting and
 * the first-run tooltips. The setup matches StatusListTest's statuses, except that c.mp4 is a real
 * encoded clip so the player can reach READY, and the grant is recorded before any test opens the
 * list. Playback and the save animation run on other threads or timers, so some tests alternate
 * real sleeps with advancing the main looper.
 */
package com.example.purestatusapp.wowStory.savestatus

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ImageView
import androidx.viewpager2.widget.ViewPager2
import app.fragments.status.SavedFragment
import app.fragments.status.StatusFragment
import app.fragments.status.StatusVideoFragment
import com.example.purestatusapp.wowStory.savestatus.activities.ViewpagerActivity
import com.example.purestatusapp.wowStory.savestatus.activities.WowStoryMainActivity
import com.example.purestatusapp.wowStory.savestatus.StatusFixture.cells
import com.example.purestatusapp.wowStory.savestatus.StatusFixture.names
import com.example.purestatusapp.wowStory.savestatus.StatusFixture.page
import com.example.purestatusapp.wowStory.savestatus.StatusFixture.view
import com.example.purestatusapp.ui.CompressTestBase
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import res.R
import res.ViewIds
import java.io.File
import java.time.Duration

/** The viewer, opened from the status saver's lists as they open it. */
@RunWith(RobolectricTestRunner::class)
class StatusViewerTest {
    @Before
    fun setUp() {
        StatusFixture.setUp()
        StatusFixture.status("Statuses", "a.jpg", 1_000)
        StatusFixture.status("Statuses", "b.png", 3_000)
        // A real two-second clip, as the messenger leaves it.
        val clip = StatusFixture.status("Statuses", "c.mp4", 2_000)
        // lavfi's test pattern yields a two-second 160x120 clip at 10 fps, which the duration
        // check later expects as 2000 ms.
        CompressTestBase.ffmpeg("-f", "lavfi", "-i", "testsrc=duration=2:size=160x120:rate=10", "-pix_fmt", "yuv420p", clip.path)
        // Restores the modification time after the encoder rewrote the file.
        clip.setLastModified(2_000)
        // Granted before any test opens the list, so every list loads its statuses on open.
        StatusFixture.grant("Statuses")
    }

    /**
     * Advances the main looper's clock by ms without waiting in real time.
     */
    private fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun opensOnTheTappedItemSwipesAndPlaysVideos() {
        val list = StatusFixture.open()
        // Position 1 in the image tab is a.jpg.
        val viewer = StatusFixture.viewer(list, StatusFixture.fragment<StatusFragment>(list), 1)
        assertEquals(1, viewer.findViewById<ViewPager2>(ViewIds.pager)!!.currentItem)
        assertEquals(View.VISIBLE, viewer.page(1).view<View>(ViewIds.imagePreview).visibility)
        // Switching pages without animation lets a single idle settle the page change.
        viewer.findViewById<ViewPager2>(ViewIds.pager)!!.setCurrentItem(0, false)
        StatusFixture.idle()
        assertEquals(0, viewer.currentPos)
        assertEquals(View.VISIBLE, viewer.page(0).view<View>(ViewIds.imagePreview).visibility)

        val video = StatusFixture.viewer(list, StatusFixture.fragment<StatusVideoFragment>(list), 0).page(0)
        assertEquals(View.VISIBLE, video.view<View>(ViewIds.videoLayout).visibility)
        val player = video.player!!
        assertSame(player, video.view<PlayerView>(ViewIds.playerView).player)
        // The player prepares off the main thread, so this waits up to about two seconds of real
        // time, advancing the looper between sleeps so its callbacks arrive.
        repeat(200) { if (player.playbackState != Player.STATE_READY) { Thread.sleep(10); later(10) } }
        assertEquals(Player.STATE_READY, player.playbackState)
        assertEquals(2_000L, player.duration)
        assertTrue(player.isPlaying)
        // The toggle first pauses and shows the play icon, then resumes and hides it.
        video.view<View>(ViewIds.playbackToggle).performClick()
        assertFalse(player.isPlaying)
        assertEquals(View.VISIBLE, video.view<View>(ViewIds.playIcon).visibility)
        video.view<View>(ViewIds.playbackToggle).performClick()
        assertTrue(player.isPlaying)
        assertEquals(View.GONE, video.view<View>(ViewIds.playIcon).visibility)
    }

    @Test
    fun eachPageKeepsItsOwnItemWhenTheViewerIsRecreated() {
        val list = StatusFixture.open()
        StatusFixture.fragment<StatusFragment>(list).cells()[1].performClick()
        // The controller is kept so the same activity can be recreated.
        val controller = Robolectric.buildActivity(ViewpagerActivity::class.java, shadowOf(list).nextStartedActivity).setup()
        StatusFixture.idle()
        controller.get().findViewById<ViewPager2>(ViewIds.pager)!!.setCurrentItem(0, false)
        StatusFixture.idle()
        val viewer = controller.recreate().get()
        StatusFixture.idle()
        // After recreation, each page fragment still holds its own position rather than the
        // current page's.
        assertEquals(listOf(0, 1), listOf(0, 1).map { viewer.page(it).position })
    }

    @Test
    fun saveCopiesOnceAndShowsTheSavedAnimationTheFirstTime() {
        val list = StatusFixture.open()
        val viewer = StatusFixture.viewer(list, StatusFixture.fragment<StatusFragment>(list), 0)
        val save = viewer.page(0).view<ImageView>(ViewIds.saveButton)
        // Saving b.png from page 0 copies it, switches the icon, shows a toast and sets RESULT_OK
        // for the list.
        save.performClick()
        assertEquals("status b.png", File(StatusFixture.savedFolder(), "b.png").readText())
        assertEquals(R.drawable.ic_saved, shadowOf(save.drawable).createdFromResId)
        assertEquals("Status saved", ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).resultCode)
        // The saved animation is shown in a dialog.
        val animation = ShadowDialog.getLatestDialog()
        assertTrue(animation.isShowing)
        // The device tells a shown window it is visible, which Lottie waits for; Robolectric doesn't.
        later(50)
        animation.window!!.decorView.viewRootImpl.dispatchAppVisibility(true)
        // About three seconds of looper time, with short real sleeps in between, let the animation
        // run to its end and close the dialog.
        repeat(10) { later(300); Thread.sleep(20) }
        assertFalse(animation.isShowing)

        // A second save of the same item only reports that it is already saved.
        save.performClick()
        assertEquals("Already saved", ShadowToast.getTextOfLatestToast())
        viewer.findViewById<ViewPager2>(ViewIds.pager)!!.setCurrentItem(1, false)
        StatusFixture.idle()
        viewer.page(1).view<View>(ViewIds.saveButton).performClick()
        assertEquals("Status saved", ShadowToast.getTextOfLatestToast())
        // Page 1 saves normally, but the animation dialog has been shown only once.
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun shareAndRepostSendTheFileThroughTheProvider() {
        val list = StatusFixture.open()
        val image = StatusFixture.viewer(list, StatusFixture.fragment<StatusFragment>(list), 0)
        image.page(0).view<View>(ViewIds.shareButton).performClick()
        // Sharing goes through a chooser started for a result, and the actual send intent is its
        // EXTRA_INTENT.
        val chooser = shadowOf(image).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND to "image/*", share.action to share.type)
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The file is exposed through the app's own provider rather than through the documents
        // URI.
        assertEquals("com.example.purestatusapp.provider" to "b.png", uri.authority to uri.lastPathSegment)

        val video = StatusFixture.viewer(list, StatusFixture.fragment<StatusVideoFragment>(list), 0)
        video.page(0).view<View>(ViewIds.repostButton).performClick()
        val repost = shadowOf(video).nextStartedActivityForResult.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // Repost targets the messenger package with a video type.
        assertEquals(listOf(Intent.ACTION_SEND, "video/*", "com.whatsapp"), listOf(repost.action, repost.type, repost.`package`))
        assertEquals("c.mp4", repost.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.lastPathSegment)
    }

    @Test
    fun deleteFromTheSavedTabAsksThenRemovesTheCopyAndTheSavedTabReloads() {
        // Only one saved copy exists, so deleting it should leave the saved tab empty.
        val kept = File(StatusFixture.savedFolder(), "kept.jpg").apply { writeText("kept") }
        val list = StatusFixture.open()
        val savedTab = StatusFixture.fragment<SavedFragment>(list)
        val viewer = StatusFixture.viewer(list, savedTab, 0)
        // Kept so the viewer's result can be delivered back to the list, as the system would do.
        val request = shadowOf(list).nextStartedActivityForResult.intent
        val page = viewer.page(0)
        // Save is hidden when the viewer shows a saved copy.
        assertEquals(View.GONE, page.view<View>(ViewIds.saveButton).visibility)

        page.view<View>(ViewIds.deleteButton).performClick()
        // Cancel closes the dialog and keeps the file.
        ShadowDialog.getLatestDialog().findViewById<View>(ViewIds.cancelButton)!!.performClick()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(kept.exists())

        page.view<View>(ViewIds.deleteButton).performClick()
        // The dialog's own delete button removes the copy, shows a toast and finishes the viewer
        // with RESULT_OK.
        ShadowDialog.getLatestDialog().findViewById<View>(ViewIds.deleteButton)!!.performClick()
        assertFalse(kept.exists())
        assertEquals("Status deleted", ShadowToast.getTextOfLatestToast())
        assertTrue(viewer.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).resultCode)
        // Delivering that result makes the list reload its saved tab.
        shadowOf(list).receiveResult(request, shadowOf(viewer).resultCode, null)
        StatusFixture.idle()
        assertEquals(emptyList<String>(), savedTab.names())
    }

    @Test
    fun theFirstThreeOpeningsPointAtSaveThenRepostThenShare() {
        val list = StatusFixture.open()
        val images = StatusFixture.fragment<StatusFragment>(list)
        // The null entry stands for the fourth opening, where no tooltip is expected.
        for (tip in listOf(R.string.tooltip_save, R.string.tooltip_repost, R.string.tooltip_share, null)) {
            val viewer = StatusFixture.viewer(list, images, 0)
            // 600 ms lets the tip appear, and the extra second afterwards lets it go before the
            // next opening.
            later(600)
            val shown = StatusFixture.texts(viewer.page(0).view(ViewIds.tooltipContainer))
            assertEquals(listOfNotNull(tip?.let { viewer.getString(it) }), shown)
            later(1_000)
        }
    }

    @Test
    fun closingTheListAndTheViewerStopsTheirAdTimers() {
        // Finds live threads named after either activity, which are the ad timer threads this test
        // follows.
        fun timers() = Thread.getAllStackTraces().keys.filter { it.isAlive && it.name in listOf("WowStoryMainActivity", "ViewpagerActivity") }
        val before = timers()
        val list = Robolectric.buildActivity(WowStoryMainActivity::class.java, Intent(StatusFixture.app, WowStoryMainActivity::class.java)).setup()
        StatusFixture.idle()
        StatusFixture.fragment<StatusFragment>(list.get()).cells()[0].performClick()
        val viewer = Robolectric.buildActivity(ViewpagerActivity::class.java, shadowOf(list.get()).nextStartedActivity).setup()
        StatusFixture.idle()
        // Subtracting the threads that already existed leaves exactly the two started by these
        // activities.
        val started = timers() - before.toSet()
        assertEquals(2, started.size)
        viewer.pause().stop().destroy()
        list.pause().stop().destroy()
        // Each thread gets up to two seconds to end after its activity is destroyed.
        started.forEach { it.join(2_000) }
        assertEquals(emptyList<Thread>(), started.filter { it.isAlive })
    }

    @Test
    fun backReleasesThePlayerAndFinishes() {
        val list = StatusFixture.open()
        val viewer = StatusFixture.viewer(list, StatusFixture.fragment<StatusVideoFragment>(list), 0)
        // ExoPlayer's playback thread, which should end once the player is released.
        val playback = viewer.page(0).player!!.playbackLooper.thread
        viewer.onBackPressed()
        assertTrue(viewer.isFinishing)
        // Back finishes the viewer and releases the player, and the playback thread gets two
        // seconds to exit.
        playback.join(2_000)
        assertFalse(playback.isAlive)
    }
}
