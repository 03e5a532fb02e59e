/*
 * Shared setup and helpers for the status saver tests. setUp() resets the app's shared status
 * state and mounts a fresh temp folder as primary storage behind StatusTreeProvider. status()
 * writes files into that folder, and grant() records a folder grant as the picker would. open()
 * and viewer() start the activities and wait out their loads. Every step that triggers a load must
 * be followed by idle(), which polls StatusViewModel.instance, so setUp() has to run first in each
 * test. The Fragment extensions read a grid by laying it out and reading each cell's tag.
 */
package com.example.purestatusapp.wowStory.savestatus

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.Process
import android.os.storage.StorageManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.status.StatusFolders
import app.status.StatusViewModel
import app.status.StorageHelper
import com.example.purestatusapp.utility.AppPreferences
import app.fragments.status.StatusSaverFragment
import com.example.purestatusapp.wowStory.savestatus.activities.ViewpagerActivity
import com.example.purestatusapp.wowStory.savestatus.activities.WowStoryMainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.StorageVolumeBuilder
import java.io.File
import java.nio.file.Files
import java.time.Duration

/** The status folders a test puts on its storage, the grant, and the status saver opened from home. */
object StatusFixture {
    /**
     * A getter, so each access returns the application of the test that is running now.
     */
    val app get() = RuntimeEnvironment.getApplication()

    /** Fresh storage behind the documents provider, with the media permissions granted. */
    fun setUp(): File {
        // Static state survives between tests in one process; replacing it keeps one test's
        // statuses and loading flag out of the next.
        StatusViewModel.instance = StatusViewModel()
        StatusFolders.statusItems = ArrayList()
        // FileProvider keeps each authority's roots across tests, and each test has its own storage.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // Granting the media read permissions up front leaves the folder grant as the only thing
        // the tests vary.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        val storage = StatusTreeProvider.register(Files.createTempDirectory("storage").toFile())
        // Both environment directories point at the same temp folder, so paths derived from either
        // resolve inside this test's storage.
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath())
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath())
        // A primary, emulated, mounted volume over the same folder, for code that asks
        // StorageManager for its volumes.
        val volume = StorageVolumeBuilder("primary", storage, "Internal storage", Process.myUserHandle(), "mounted")
            .setIsPrimary(true).setIsEmulated(true).build()
        shadowOf(app.getSystemService(StorageManager::class.java)).addStorageVolume(volume)
        return storage
    }

    /** Writes a status file [name] into [folder], modified at [modified] ms. */
    fun status(folder: String, name: String, modified: Long): File {
        val file = File(StatusTreeProvider.storage, "$folder/$name")
        file.parentFile!!.mkdirs()
        // The content names the file, for example "status b.png", so a copy can later be matched
        // by reading it back.
        file.writeText("status $name")
        // Set after writing, since the write itself stamps the current time; these times decide
        // the newest-first order the tests expect.
        file.setLastModified(modified)
        return file
    }

    /** What granting [folder] in the system folder picker leaves behind for the current messenger. */
    fun grant(folder: String) {
        // A default messenger is picked only when none is chosen, so a choice a test made
        // beforehand is kept.
        if (AppPreferences.getCurrentWhatsApp(app).isEmpty()) StorageHelper.selectDefaultWhatsApp(app)
        val tree = StatusTreeProvider.treeUri(folder)
        // The persisted read permission and the stored tree URI together stand for a finished
        // grant; releasing the permission later undoes only the first of the two.
        app.contentResolver.takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        AppPreferences.setWaUri(app, tree.toString())
    }

    /** Opens the status saver the way the home screen does and lets its first load finish. */
    fun open(): WowStoryMainActivity {
        val intent = Intent(app, WowStoryMainActivity::class.java)
        val activity = Robolectric.buildActivity(WowStoryMainActivity::class.java, intent).setup().get()
        // idle() waits out the first load, and the extra second lets delayed posts run too.
        idle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return activity
    }

    /** Runs the main looper until no status load is running. */
    fun idle() {
        // Runs at least one slice before checking, so a load that is posted but not yet flagged as
        // loading still gets to start.
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        } while (StatusViewModel.instance!!.loadingLiveData.value == true)
        // One more slice lets the finished load's results reach the views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    /**
     * Takes the first attached fragment of type T, so each tab type is assumed to appear once.
     */
    inline fun <reified T : Fragment> fragment(activity: WowStoryMainActivity): T =
        activity.supportFragmentManager.fragments.filterIsInstance<T>().first()

    fun <T : View> Fragment.view(id: Int): T = requireView().findViewById<T>(id)!!

    fun Fragment.grid(): RecyclerView = view<RecyclerView>(res.ViewIds.listRecycler)

    /** The grid's cells, laid out. */
    fun Fragment.cells(): List<View> {
        val grid = grid()
        // An exact 1080x4000 pass makes the RecyclerView bind its holders; an item outside that
        // area has no holder, and the !! below fails.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        grid.layout(0, 0, 1080, 4000)
        return (0 until grid.adapter!!.itemCount).map { grid.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    /** The grid's file names, in order. */
    fun Fragment.names(): List<String> = cells().map { (it.tag as String).substringAfterLast("%2F").substringAfterLast('/') }

    /** Pulls the list down to refresh it. */
    fun Fragment.pull() {
        // Calls the listener that the swipe gesture would call, read from its private field, then
        // waits for the reload.
        val field = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (field.get(view<SwipeRefreshLayout>(res.ViewIds.swipeRefresh)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        idle()
    }

    /** Taps [list]'s item at [position] and starts the viewer with the intent the list started. */
    fun viewer(activity: WowStoryMainActivity, list: Fragment, position: Int): ViewpagerActivity {
        list.cells()[position].performClick()
        // The viewer is built from the intent the click recorded, since Robolectric does not start
        // it on its own.
        val viewer = Robolectric.buildActivity(ViewpagerActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        idle()
        return viewer
    }

    /** The viewer's page at [position]. */
    fun ViewpagerActivity.page(position: Int) = supportFragmentManager.findFragmentByTag("f$position") as StatusSaverFragment

    /** The texts shown under [view]. */
    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun savedFolder() = File(StorageHelper.getSavedFolderPath(app))

    fun Activity.click(id: Int) = findViewById<View>(id)!!.performClick()
}
