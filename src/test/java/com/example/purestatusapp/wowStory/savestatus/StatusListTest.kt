/*
 * Drives the status saver's main screen through StatusFixture. Each test builds temp storage with
 * three statuses and a .nomedia file, may record a folder grant, opens WowStoryMainActivity, and
 * inspects the image, video and saved tabs through their laid-out grid cells. Taps, long presses,
 * pull-to-refresh, popup-menu choices and back presses all go through the real views. Every step
 * that starts a load is followed by StatusFixture.idle(), so assertions see finished lists. Lists
 * are ordered newest first by modification time, so the fixed timestamps decide the expected
 * order.
 */
package com.example.purestatusapp.wowStory.savestatus

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.fragments.status.SavedFragment
import app.fragments.status.StatusFragment
import app.fragments.status.StatusVideoFragment
import app.status.StatusFolders
import com.example.purestatusapp.utility.AppPreferences
import com.example.purestatusapp.wowStory.savestatus.StatusFixture.app
import com.example.purestatusapp.wowStory.savestatus.StatusFixture.cells
import com.example.purestatusapp.wowStory.savestatus.StatusFixture.click
import com.example.purestatusapp.wowStory.savestatus.StatusFixture.names
import com.example.purestatusapp.wowStory.savestatus.StatusFixture.pull
import com.example.purestatusapp.wowStory.savestatus.StatusFixture.view
import com.example.purestatusapp.wowStory.savestatus.activities.ViewpagerActivity
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import res.R
import res.ViewIds
import java.io.File

/** The status saver's three tabs, as a new user meets them. */
@RunWith(RobolectricTestRunner::class)
class StatusListTest {
    @Before
    fun setUp() {
        StatusFixture.setUp()
        // These times give the image order b.png (3000) then a.jpg (1000), with c.mp4 as the only
        // video; .nomedia is the newest file yet must never be listed.
        StatusFixture.status("Statuses", "a.jpg", 1_000)
        StatusFixture.status("Statuses", "b.png", 3_000)
        StatusFixture.status("Statuses", "c.mp4", 2_000)
        StatusFixture.status("Statuses", ".nomedia", 4_000)
    }

    @Test
    fun grantingTheFolderListsItsStatusesAndPullToRefreshReloads() {
        // No grant is recorded here, so both media tabs start with the grant row showing.
        val activity = StatusFixture.open()
        val images = StatusFixture.fragment<StatusFragment>(activity)
        val videos = StatusFixture.fragment<StatusVideoFragment>(activity)
        assertEquals(View.VISIBLE, images.view<View>(ViewIds.footerState).visibility)
        assertEquals(View.VISIBLE, videos.view<View>(ViewIds.footerState).visibility)

        // Tapping the grant row launches the system folder picker for a result.
        images.view<View>(ViewIds.textView).performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
        // Hands back the tree URI the picker would return; the app has to persist it and load on
        // its own.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(StatusTreeProvider.treeUri("Statuses")))
        StatusFixture.idle()
        assertEquals(View.GONE, images.view<View>(ViewIds.footerState).visibility)
        assertEquals(View.GONE, videos.view<View>(ViewIds.footerState).visibility)
        // Newest first: b.png at 3000 comes before a.jpg at 1000.
        assertEquals(listOf("b.png", "a.jpg"), images.names())
        assertEquals(listOf("c.mp4"), videos.names())

        // The new files at 5000 and 6000 reach the top of their tabs only after a refresh.
        StatusFixture.status("Statuses", "d.3gp", 5_000)
        StatusFixture.status("Statuses", "e.jpeg", 6_000)
        // Pulling the image tab reloads the video tab too, as the next assertion checks.
        images.pull()
        assertEquals(listOf("e.jpeg", "b.png", "a.jpg"), images.names())
        assertEquals(listOf("d.3gp", "c.mp4"), videos.names())
    }

    @Test
    fun theSaveBadgeCopiesTheStatusIntoTheSavedTab() {
        StatusFixture.grant("Statuses")
        val activity = StatusFixture.open()
        val images = StatusFixture.fragment<StatusFragment>(activity)
        // Cell 0 is b.png, the newest image, and imageD is its save badge.
        images.cells()[0].findViewById<View>(ViewIds.imageD)!!.performClick()
        StatusFixture.idle()

        // The copy keeps the file name and the content that status() wrote.
        assertEquals("status b.png", File(StatusFixture.savedFolder(), "b.png").readText())
        val badge = images.cells()[0].findViewById<ImageView>(ViewIds.imageD)!!
        // The badge switches to the saved icon, and the saved tab lists the copy without a manual
        // refresh.
        assertEquals(R.drawable.ic_saved, shadowOf(badge.drawable).createdFromResId)
        assertEquals(listOf("b.png"), StatusFixture.fragment<SavedFragment>(activity).names())
    }

    @Test
    fun selectionCountsTapsAndEndsInSaveShareOrBack() {
        StatusFixture.grant("Statuses")
        val activity = StatusFixture.open()
        val images = StatusFixture.fragment<StatusFragment>(activity)
        val count = activity.findViewById<TextView>(ViewIds.tvSelectedCount)!!
        // A long press starts selection with that cell; after that, plain taps toggle cells in and
        // out.
        images.cells()[0].performLongClick()
        assertEquals("1 selected", count.text.toString())
        images.cells()[1].performClick()
        assertEquals("2 selected", count.text.toString())
        images.cells()[0].performClick()
        assertEquals("1 selected", count.text.toString())
        // Tapping b.png a third time reselects it, so the share below carries both images.
        images.cells()[0].performClick()

        activity.click(ViewIds.ivShare)
        val share = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.action)
        assertEquals("image/*", share.type)
        val uris = share.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!
        // Both URIs come from the app's own file provider, not from the documents provider.
        assertEquals(listOf("com.example.purestatusapp.provider"), uris.map { it.authority }.distinct())
        assertEquals(2, uris.size)

        activity.click(ViewIds.ivSave)
        StatusFixture.idle()
        assertTrue(File(StatusFixture.savedFolder(), "a.jpg").exists() && File(StatusFixture.savedFolder(), "b.png").exists())
        // Saving ends selection mode.
        assertEquals(View.GONE, activity.findViewById<View>(ViewIds.llSelection)!!.visibility)

        images.cells()[1].performLongClick()
        // The first back press ends selection and restores the header instead of leaving the
        // screen.
        activity.onBackPressed()
        assertEquals(View.GONE, activity.findViewById<View>(ViewIds.llSelection)!!.visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(ViewIds.llHeader)!!.visibility)
        // Once selection has ended, a plain tap does not start it again.
        images.cells()[1].performClick()
        assertEquals(View.GONE, activity.findViewById<View>(ViewIds.llSelection)!!.visibility)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun theSavedTabListsCopiesNewestFirstAndSharesTheSelected() {
        val saved = StatusFixture.savedFolder()
        // Files are written straight into the saved folder with no grant needed; new.mp4 (2000)
        // should come before old.jpg (1000).
        File(saved, "old.jpg").apply { writeText("old"); setLastModified(1_000) }
        File(saved, "new.mp4").apply { writeText("new"); setLastModified(2_000) }
        val activity = StatusFixture.open()
        val savedTab = StatusFixture.fragment<SavedFragment>(activity)
        assertEquals(listOf("new.mp4", "old.jpg"), savedTab.names())

        // Cell 1 is old.jpg, so the share carries just that file.
        savedTab.cells()[1].performLongClick()
        assertEquals("1 selected", activity.findViewById<TextView>(ViewIds.tvSavedSelectedCount)!!.text.toString())
        activity.click(ViewIds.ivSavedShare)
        val share = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.action)
        assertEquals(listOf("old.jpg"), share.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.map { it.lastPathSegment })

        // One copy gone and another come, the count unchanged: the reload still shows the new list.
        File(saved, "old.jpg").delete()
        File(saved, "other.jpg").apply { writeText("other"); setLastModified(3_000) }
        savedTab.pull()
        // other.jpg, at 3000, now comes first.
        assertEquals(listOf("other.jpg", "new.mp4"), savedTab.names())
    }

    @Test
    fun theSwitcherListsTheInstalledMessengersAndReloadsForTheChoice() {
        // Only these two packages are installed, so the switcher should offer exactly their two
        // entries.
        for (name in listOf("com.whatsapp", "com.whatsapp.w4b")) {
            shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = name })
        }
        StatusFixture.status("Business", "w4b.jpg", 1_000)
        // Each grant is stored for the messenger that is current at the time, so the business
        // folder is granted first and the regular one last, which leaves the regular messenger
        // current.
        AppPreferences.setCurrentWhatsApp(app, StatusFolders.businessAppName)
        StatusFixture.grant("Business")
        AppPreferences.setCurrentWhatsApp(app, StatusFolders.whatsAppName)
        StatusFixture.grant("Statuses")
        val activity = StatusFixture.open()
        // The switcher tooltip is expected on this first opening.
        val tip = activity.getString(R.string.change_whatsapp_tooltip)
        assertTrue(StatusFixture.texts(activity.window.decorView).contains(tip))
        val images = StatusFixture.fragment<StatusFragment>(activity)
        assertEquals(listOf("b.png", "a.jpg"), images.names())

        activity.click(ViewIds.ivMenuPopup)
        val menu = ShadowPopupMenu.getLatestPopupMenu().menu
        // The entries are checked in the order regular, business, GB; the GB package is not
        // installed.
        assertEquals(listOf(true, true, false), listOf(ViewIds.menuWhatsapp, ViewIds.menuWhatsappBusiness, ViewIds.menuGbWhatsapp).map { menu.findItem(it).isVisible })
        assertTrue(menu.findItem(ViewIds.menuWhatsapp).isChecked)
        // Calls the popup's listener directly, as a tap on the business entry would.
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).onMenuItemClickListener.onMenuItemClick(menu.findItem(ViewIds.menuWhatsappBusiness))
        StatusFixture.idle()
        assertEquals(StatusFolders.businessAppName, AppPreferences.getCurrentWhatsApp(app))
        // The reload shows the business folder: one image and no videos.
        assertEquals(listOf("w4b.jpg"), images.names())
        assertEquals(emptyList<String>(), StatusFixture.fragment<StatusVideoFragment>(activity).names())
        // After a messenger has been chosen, a newly opened screen no longer shows the tooltip.
        assertFalse(StatusFixture.texts(StatusFixture.open().window.decorView).contains(tip))
    }

    @Test
    fun theGrantRowShowsWhileTheCurrentMessengerHoldsNoGrant() {
        // Here the regular and GB packages are installed, and only the regular messenger ever gets
        // a grant.
        for (name in listOf("com.whatsapp", "com.gbwhatsapp")) {
            shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = name })
        }
        StatusFixture.grant("Statuses")
        // The stored URI remains but the persisted permission is gone, and the screen must treat
        // that as no grant.
        app.contentResolver.releasePersistableUriPermission(StatusTreeProvider.treeUri("Statuses"), Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val activity = StatusFixture.open()
        val images = StatusFixture.fragment<StatusFragment>(activity)
        assertEquals(View.VISIBLE, images.view<View>(ViewIds.footerState).visibility)

        // Granting again and refreshing brings the list back without reopening the screen.
        StatusFixture.grant("Statuses")
        images.pull()
        assertEquals(View.GONE, images.view<View>(ViewIds.footerState).visibility)
        assertEquals(listOf("b.png", "a.jpg"), images.names())

        activity.click(ViewIds.ivMenuPopup)
        val menu = ShadowPopupMenu.getLatestPopupMenu().menu
        // GB holds no grant, so switching to it shows the grant row and an empty list.
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).onMenuItemClickListener.onMenuItemClick(menu.findItem(ViewIds.menuGbWhatsapp))
        StatusFixture.idle()
        assertEquals(View.VISIBLE, images.view<View>(ViewIds.footerState).visibility)
        assertEquals(emptyList<String>(), images.names())
    }

    @Test
    fun anItemOpensTheViewerAtItsPositionWithItsListsFlag() {
        StatusFixture.grant("Statuses")
        // One saved copy gives the saved tab a cell to tap.
        File(StatusFixture.savedFolder(), "kept.jpg").writeText("kept")
        val activity = StatusFixture.open()
        // Cell 1 is a.jpg, and the image list starts the viewer for a result.
        StatusFixture.fragment<StatusFragment>(activity).cells()[1].performClick()
        val fromImages = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(ViewpagerActivity::class.java.name, fromImages.component!!.className)
        val viewer = Robolectric.buildActivity(ViewpagerActivity::class.java, fromImages).setup().get()
        StatusFixture.idle()
        // The viewer opens at the tapped position, titled after the list it came from, with a save
        // button.
        assertEquals(1, viewer.currentPos)
        assertEquals("Images", viewer.findViewById<TextView>(ViewIds.pager_title)!!.text.toString())
        assertEquals(View.VISIBLE, viewer.findViewById<View>(ViewIds.saveButton)!!.visibility)

        StatusFixture.fragment<StatusVideoFragment>(activity).cells()[0].performClick()
        val videoViewer = Robolectric.buildActivity(ViewpagerActivity::class.java, shadowOf(activity).nextStartedActivityForResult.intent).setup().get()
        StatusFixture.idle()
        assertEquals("Videos", videoViewer.findViewById<TextView>(ViewIds.pager_title)!!.text.toString())

        StatusFixture.fragment<SavedFragment>(activity).cells()[0].performClick()
        // A saved copy opens in a viewer titled Saved that offers delete.
        val savedViewer = Robolectric.buildActivity(ViewpagerActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        StatusFixture.idle()
        assertEquals("Saved", savedViewer.findViewById<TextView>(ViewIds.pager_title)!!.text.toString())
        assertEquals(View.VISIBLE, savedViewer.findViewById<View>(ViewIds.deleteButton)!!.visibility)
    }

    @Test
    fun backLeavesSelectionThenStepsTabsBackThenFinishes() {
        StatusFixture.grant("Statuses")
        val activity = StatusFixture.open()
        val tabs = activity.findViewById<TabLayout>(ViewIds.tabLayout)!!
        // The expected back order is: end selection, then step from tab 2 to 1 to 0, and only on
        // tab 0 finish.
        StatusFixture.fragment<StatusFragment>(activity).cells()[0].performLongClick()
        activity.onBackPressed()
        assertEquals(View.GONE, activity.findViewById<View>(ViewIds.llSelection)!!.visibility)
        tabs.getTabAt(1)!!.select()
        tabs.getTabAt(2)!!.select()
        activity.onBackPressed()
        assertEquals(1, tabs.selectedTabPosition)
        activity.onBackPressed()
        assertEquals(0, tabs.selectedTabPosition)
        assertFalse(activity.isFinishing)
        // The fourth back press, made on the first tab, finishes the activity.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
