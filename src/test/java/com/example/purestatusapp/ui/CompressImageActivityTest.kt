/*
 * Drives CompressImageActivity end to end under Robolectric while real ffmpeg encodes and a local
 * server takes the requests. Each test builds the screen from a JSON-encoded selection, taps its
 * buttons and polls the main looper until the background work shows on screen. The helpers chain:
 * open builds the activity, compressAndUpload taps Start and waits for the uploaded layout, and
 * sendAndComeBack taps Send and returns a cancelled result as if the user came back from the
 * messenger. Results are read from the app's data dir, the server's uploads and media.tsv, and
 * AppPreferences. A screen must be closed with closeScreen before the next open, because
 * controller holds only the latest activity.
 */
package com.example.purestatusapp.ui

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.purestatusapp.R
import com.example.purestatusapp.model.UwMediaPickerMediaModel
import com.example.purestatusapp.model.UwMediaPickerMediaType
import com.example.purestatusapp.retrofit.RetrofitClient
import com.example.purestatusapp.utility.AppPreferences
import com.example.purestatusapp.utility.RatingDialog
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The photo compressor as the home screen opens it (the selection as the "data" extra), with
 * Debian's ffmpeg making the clips and the server replacement taking the uploads.
 */
@RunWith(RobolectricTestRunner::class)
class CompressImageActivityTest : CompressTestBase() {

    /** Three small photos; the second one stands (taken rotated, orientation 90). */
    private val photos: List<UwMediaPickerMediaModel> by lazy {
        // Built once per test instance and written into the shared companion media dir; the exists
        // check skips files an earlier test already made. Each pair gives the frame size for
        // ffmpeg's testsrc2 source and the orientation stored in the model.
        listOf("160x120" to 0, "120x160" to 90, "160x120" to 0).mapIndexed { i, (size, orientation) ->
            val file = File(media, "photo_$i.jpg")
            // A single frame written to a .jpg path gives a still image.
            if (!file.exists()) ffmpeg("-f", "lavfi", "-i", "testsrc2=size=$size", "-frames:v", "1", file.path)
            UwMediaPickerMediaModel(file.path, UwMediaPickerMediaType.IMAGE, orientation)
        }
    }

    /**
     * Reads whichever activity open built last; it throws if no screen has been opened.
     */
    private val screen get() = controller!!.get() as CompressImageActivity

    /** Opens the screen with the selection as MainActivity sends it. */
    private fun open(selection: List<UwMediaPickerMediaModel>): CompressImageActivity {
        // The selection goes in as one JSON string under "data", and setup() takes the activity
        // through create, start and resume, so its views exist when this returns.
        val intent = Intent(app, CompressImageActivity::class.java).putExtra("data", Gson().toJson(ArrayList(selection)))
        controller = Robolectric.buildActivity(CompressImageActivity::class.java, intent).setup()
        return screen
    }

    private fun CompressImageActivity.cellDone(position: Int): Boolean {
        // A cell that is not bound yet counts as not done, so callers get false instead of an
        // exception.
        val cell = view<RecyclerView>(R.id.rvMedia).findViewHolderForAdapterPosition(position) ?: return false
        return cell.itemView.findViewById<View>(R.id.completedView)!!.visibility == View.VISIBLE
    }

    private fun compressAndUpload(selection: List<UwMediaPickerMediaModel>): CompressImageActivity {
        val activity = open(selection)
        activity.view<View>(R.id.btnStart).performClick()
        // The uploaded layout shows only once encoding and uploading have both finished, so this
        // wait covers both under the default timeout of 180 s.
        waitUntil { activity.view<View>(R.id.layoutUploaded).visibility == View.VISIBLE }
        return activity
    }

    private fun sendAndComeBack(activity: CompressImageActivity) {
        activity.view<View>(R.id.btnSendWhatsApp).performClick()
        // The recorded start is taken off the queue and answered with RESULT_CANCELED, which runs
        // the screen's result handling as a return from the messenger.
        val sent = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(sent.intent, Activity.RESULT_CANCELED, null)
    }

    private fun durationSeconds(clip: File): Double {
        // csv=p=0 prints only the bare duration value, for example 5.000000, which is trimmed and
        // parsed to 5.0.
        val probe = ProcessBuilder("/usr/bin/ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", clip.path).start()
        // Output is read to its end before waitFor, so a full pipe cannot block the child process.
        return probe.inputStream.bufferedReader().readText().trim().toDouble().also { probe.waitFor() }
    }

    // Job 1: the first photo previews, the grid shows each, the tips page forward and back, the
    // plan and remaining labels show; an empty selection sets nothing up.
    @Test
    fun opensWithThePreviewGridTipsAndLabels() {
        val activity = open(photos)
        // The preview loads asynchronously, so the loop keeps idling the looper until a drawable
        // is set.
        waitUntil { activity.view<ImageView>(R.id.imgPreview).drawable != null }
        assertEquals(3, activity.view<RecyclerView>(R.id.rvMedia).adapter!!.itemCount)
        val tips = app.resources.getStringArray(R.array.steps_photo)
        assertEquals("1/3", activity.view<TextView>(R.id.txtTipCount).text.toString())
        activity.view<View>(R.id.btnNextTip).performClick()
        assertEquals("2/3", activity.view<TextView>(R.id.txtTipCount).text.toString())
        assertEquals(tips[1], activity.view<TextView>(R.id.txtTip).text.toString())
        activity.view<View>(R.id.btnPrevTip).performClick()
        assertEquals(tips[0], activity.view<TextView>(R.id.txtTip).text.toString())
        assertEquals(app.getString(R.string.ads_free), activity.view<TextView>(R.id.txtPlan).text.toString())
        // The remaining label is the limit label and the count, joined by a colon.
        assertEquals(app.getString(R.string.daily_limit) + ":10", activity.view<TextView>(R.id.txtRemaining).text.toString())

        // The first screen has to be destroyed before open replaces controller, or it would stay
        // resumed and never be closed.
        closeScreen()
        val empty = open(emptyList())
        // With nothing selected, no adapter is attached and the tip counter stays empty.
        assertNull(empty.view<RecyclerView>(R.id.rvMedia).adapter)
        assertEquals("", empty.view<TextView>(R.id.txtTipCount).text.toString())
    }

    // Job 2: each photo becomes a 5 s clip, its cell going to 100; the clips are uploaded, the media
    // record made and its id kept, and the send button shows. Offline, Start says so.
    @Test
    fun startMakesAClipOfEachPhotoAndUploadsThem() {
        val activity = compressAndUpload(photos)

        // All three cells are bound at once here; an unbound cell would read as not done.
        assertTrue((0..2).all { activity.cellDone(it) })
        val clips = outputs()
        assertEquals(3, clips.size)
        // A 0.1 s tolerance allows for the container's rounding of the duration.
        clips.forEach { assertEquals(5.0, durationSeconds(it), 0.1) }
        val uploads = uploads()
        // Sorted sizes pair each clip with an upload without depending on how the files are named.
        assertEquals(clips.map { it.length() }.sorted(), uploads.map { it.length() }.sorted())
        val record = mediaRecords().single()
        // Column 2 of the record lists each upload's name up to its first '-', joined with commas
        // in name order, and column 0 is the id stored in preferences.
        assertEquals(uploads.map { it.name.substringBefore('-') }.joinToString(","), record[2])
        assertEquals(record[0], AppPreferences.getLastOptimizedMediaId(app))
        assertEquals(1, AppPreferences.getMediaOptimizedCount(app))

        closeScreen()
        // Clearing the active network makes Start's connectivity check fail before any encode
        // begins, so Start stays on screen.
        setOnline(false)
        val offline = open(photos)
        offline.view<View>(R.id.btnStart).performClick()
        assertEquals(app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, offline.view<View>(R.id.btnStart).visibility)
    }

    // The last clip ends on FFmpeg's thread: losing the network meanwhile says so and closes.
    @Test
    fun networkLostWhileEncodingSaysSoAndCloses() {
        val activity = open(photos.take(1))
        activity.view<View>(R.id.btnStart).performClick()
        // Going offline right after Start means the check made when the last clip finishes sees no
        // network.
        setOnline(false)
        waitUntil { activity.isFinishing }
        assertEquals(app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast())
        assertTrue(uploads().isEmpty())
    }

    // Each failure says so and closes: a photo gone since it was picked, a create-media request that
    // fails, a failed upload (the rest then stay un-sent), and a company-number request that fails.
    @Test
    fun eachFailureSaysSoAndCloses() {
        fun failsWith(message: Int, selection: List<UwMediaPickerMediaModel> = photos.take(1)) = startFailsWith(message, open(selection))
        val gone = File(media, "deleted_since_picked.jpg")
        // The file was never created, so the selection points at a path that no longer exists.
        failsWith(R.string.generic_error, listOf(UwMediaPickerMediaModel(gone.path, UwMediaPickerMediaType.IMAGE, 0)))
        // With a directory in place of media.tsv the server cannot write the record, after the
        // single clip has already been uploaded.
        File(mediaDir, "media.tsv").mkdir()
        failsWith(R.string.no_internet)
        assertEquals(1, uploads().size)
        // Without the uploads directory the first upload fails, so with two photos the second clip
        // is never sent.
        File(mediaDir, "uploads").deleteRecursively()
        failsWith(R.string.no_internet, photos.take(2))
        // With the server stopped every request fails, and each failure is shown as no_internet.
        server.stop()
        failsWith(R.string.no_internet)
    }

    // Job 3: Send opens the messenger with the media id; a message when none is installed, the
    // chooser when several are.
    @Test
    fun sendOpensTheMessengerWithTheMediaId() {
        val activity = compressAndUpload(photos.take(1))
        val mediaId = AppPreferences.getLastOptimizedMediaId(app)
        activity.view<View>(R.id.btnSendWhatsApp).performClick()
        // No messenger package is installed yet, so Send only shows a toast.
        assertEquals(app.getString(R.string.whatsapp_missing), ShadowToast.getTextOfLatestToast())

        // Two installed packages bring up the chooser; its third row stays hidden and the second
        // row picks the second package.
        install("com.whatsapp", "com.whatsapp.w4b")
        activity.view<View>(R.id.btnSendWhatsApp).performClick()
        val chooser = ShadowDialog.getLatestDialog()
        assertEquals(View.GONE, chooser.findViewById<View>(R.id.frameRowThree)!!.visibility)
        chooser.findViewById<View>(R.id.frameRowTwo)!!.performClick()
        assertFalse(chooser.isShowing)
        val sent = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("com.whatsapp.w4b", sent.`package`)
        // The phone parameter carries the number the server returned, and the shared text ends
        // with the media id in angle brackets.
        assertEquals("15550100001", sent.data!!.getQueryParameter("phone"))
        assertTrue(sharedText(sent).endsWith("<$mediaId>"))
    }

    // Job 4: back from the messenger, a free user with a media id is checked with the server (its
    // count and this send), one at the limit gets the time-to-upgrade dialog, premium users rate once.
    @Test
    fun backFromTheMessengerFollowsTheLimitRules() {
        install("com.whatsapp")
        // With the server's access set to 1, coming back shows the rating dialog, the count stays
        // at 1 and the feature flag turns on.
        server.setAccess(1)
        var activity = compressAndUpload(photos.take(1))
        sendAndComeBack(activity)
        waitUntil { ShadowDialog.getLatestDialog() is RatingDialog }
        assertEquals(1, AppPreferences.getMediaOptimizedCount(app))
        assertTrue(AppPreferences.isFeatureEnabled(app))

        // With 9 media counted today (this one and 8 more), the server's 9 and this send reach the limit.
        closeScreen()
        server.setAccess(0)
        AppPreferences.setInUserLifeTimePurchased(app, false)
        val api = RetrofitClient.createApiService(app)
        // These calls go straight through the API client, each with a new media record, so the
        // server's count rises without using the screen.
        repeat(8) { api.checkLimitAvailable("app", LimitCheckTest.createMedia(app), "android", RetrofitClient.readToken(app)).execute() }
        activity = compressAndUpload(photos.take(1))
        sendAndComeBack(activity)
        // The limit check runs in the background, so the test waits for the stored count.
        waitUntil { AppPreferences.getMediaOptimizedCount(app) >= 9 }
        assertEquals(AppPreferences.getMediaOptimizedCountLimit(app), AppPreferences.getMediaOptimizedCount(app))
        assertNotNull(ShadowDialog.getLatestDialog().findViewById<View>(R.id.layoutProPlan))

        closeScreen()
        AppPreferences.setInUserLifeTimePurchased(app, false)
        // The count starts one below the limit, so this send reaches it and the upgrade dialog
        // appears.
        AppPreferences.setMediaOptimizedCount(app, AppPreferences.getMediaOptimizedCountLimit(app) - 1)
        activity = compressAndUpload(photos.take(1))
        sendAndComeBack(activity)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.layoutProPlan)!!.performClick()
        assertEquals(PurchaseActivity::class.java.name, shadowOf(activity).nextStartedActivityForResult.intent.component!!.className)
        // Idling lets the screen finish after the purchase screen is launched.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)

        closeScreen()
        // The rate flag is reset and an in-app purchase is set, so this is a premium user who has
        // not rated yet.
        AppPreferences.setRateUs(app, false)
        AppPreferences.setInAppPurchased(app, true)
        activity = compressAndUpload(photos.take(1))
        sendAndComeBack(activity)
        val rating = ShadowDialog.getLatestDialog()
        assertTrue(rating is RatingDialog)
        rating.dismiss()
        sendAndComeBack(activity)
        shadowOf(Looper.getMainLooper()).idle()
        // After the dialog is dismissed, a second return shows no new dialog, so the latest dialog
        // is still the same instance.
        assertTrue(ShadowDialog.getLatestDialog() === rating)
    }

    // Job 5: Cancel ends the running encodes and closes; Back closes.
    @Test
    fun cancelEndsTheEncodesAndBackCloses() {
        var activity = open(photos)
        activity.view<View>(R.id.btnStart).performClick()
        // Waiting for the first clip file means Cancel lands while encodes are still running.
        waitUntil { outputs().isNotEmpty() }
        activity.view<View>(R.id.btnCancel).performClick()
        assertTrue(activity.isFinishing)
        // The pause gives cancelled processes time to exit before the process tree is checked.
        Thread.sleep(1000)
        assertTrue(noFfmpegRunning())
        closeScreen()
        assertTrue(uploads().isEmpty())
        // No live thread named "MainActivity" may be left once the screen is closed.
        assertFalse(Thread.getAllStackTraces().keys.any { it.name == "MainActivity" && it.isAlive })

        activity = open(photos)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
