/*
 * Drives CompressActivity under Robolectric. Each test opens the screen with the editor's intent
 * extras, sometimes after filling StatusCache with ready commands. It then clicks views and checks
 * the slice list, the files written and uploaded, the media record, the dialogs and toasts, and
 * the intents started. clearCache runs before every test so one test's StatusCache lists never
 * reach the next. Tests that open several screens call closeScreen between them and set again the
 * cache and preferences the next screen needs.
 */
package com.example.purestatusapp.ui

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.addisonelliott.segmentedbutton.SegmentedButtonGroup
import com.example.purestatusapp.R
import com.example.purestatusapp.utility.AppPreferences
import com.example.purestatusapp.utility.Globals
import com.example.purestatusapp.utility.RatingDialog
import com.example.purestatusapp.utility.StatusCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The video compressor as the editor opens it (its extras and StatusCache), with Debian's ffmpeg
 * doing the encoding and the server replacement taking the uploads.
 */
@RunWith(RobolectricTestRunner::class)
class CompressActivityTest : CompressTestBase() {

    /** A tiny test video (160x120, 5 fps, with sound), made once per length. */
    private fun video(seconds: Int): File {
        // Named by length and kept in media, so every request for the same length after the first
        // reuses the file without encoding again.
        val file = File(media, "source_$seconds.mp4")
        if (!file.exists()) {
            // -t cuts both generated streams to the requested length.
            ffmpeg("-f", "lavfi", "-i", "testsrc2=size=160x120:rate=5", "-f", "lavfi", "-i", "sine=frequency=440",
                "-t", "$seconds", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", file.path)
        }
        return file
    }

    /**
     * The activity from the latest open; the !! throws when no screen is open.
     */
    private val screen get() = controller!!.get() as CompressActivity

    @Before
    fun clearCache() {
        StatusCache.clear()
    }

    /** Opens the screen with the extras VideoEditActivity.openCompressor sends. */
    private fun open(path: String, sourcePath: String, durationMs: Long): CompressActivity {
        // path may differ from sourcePath, as when a cached output is opened; videoDuration is in
        // milliseconds.
        val intent = Intent(app, CompressActivity::class.java)
            .putExtra("path", path)
            .putExtra("sourcePath", sourcePath)
            .putExtra("isFromPhoto", false)
            .putExtra("videoDuration", durationMs)
        // setup runs the activity through create, start and resume, so the screen is laid out
        // before the test touches it.
        controller = Robolectric.buildActivity(CompressActivity::class.java, intent).setup()
        return screen
    }

    /**
     * Counts adapter items, so slices scrolled out of view are included.
     */
    private fun CompressActivity.sliceCount() = view<RecyclerView>(R.id.rvSlices).adapter!!.itemCount

    private fun CompressActivity.sliceDone(position: Int): Boolean {
        // A position with no bound view holder counts as not done.
        val row = view<RecyclerView>(R.id.rvSlices).findViewHolderForAdapterPosition(position) ?: return false
        return row.itemView.findViewById<View>(R.id.completedView)!!.visibility == View.VISIBLE
    }

    /** Opens the screen on a short video, taps Start and waits for the send button. */
    private fun compressAndUpload(seconds: Int = 5): CompressActivity {
        val source = video(seconds)
        val activity = open(source.path, source.path, seconds * 1000L)
        activity.view<View>(R.id.btnStart).performClick()
        // layoutSend becoming visible is taken as the end of both encoding and upload.
        waitUntil { activity.view<View>(R.id.layoutSend).visibility == View.VISIBLE }
        return activity
    }

    // Job 1: the screen as the editor opens it, and the slice choices.
    @Test
    fun opensWithLabelsTipsAndSlices() {
        // 70 s gives three 30 s slices (30, 30, 10) or two 60 s slices (60, 10), which matches the
        // duration lists below.
        val source = video(70)
        val out = File(Globals.getDataDir(app))
        // One entry per slice in commands, outputs and durations; three entries give the three
        // rows asserted below.
        StatusCache.setCommands30(listOf("-i a0", "-i a1", "-i a2"))
        StatusCache.setOutputs30(listOf("$out/v30_0.mp4", "$out/v30_1.mp4", "$out/v30_2.mp4"))
        StatusCache.setDurations30(listOf(30000L, 30000L, 10000L))
        StatusCache.setCommands60(listOf("-i b0", "-i b1"))
        StatusCache.setOutputs60(listOf("$out/v60_0.mp4", "$out/v60_1.mp4"))
        StatusCache.setDurations60(listOf(60000L, 10000L))
        StatusCache.setSourcePaths(listOf(source.path))
        val activity = open("$out/v30_0.mp4", source.path, 70000L)

        assertEquals(3, activity.sliceCount())
        assertEquals(app.getString(R.string.ads_free), activity.view<TextView>(R.id.tvPremium).text.toString())
        assertEquals(app.getString(R.string.daily_limit) + ":10", activity.view<TextView>(R.id.tvLimit).text.toString())
        assertEquals("1/2", activity.view<TextView>(R.id.tvStepCount).text.toString())
        activity.view<View>(R.id.btnNextStep).performClick()
        assertEquals("2/2", activity.view<TextView>(R.id.tvStepCount).text.toString())
        assertEquals(app.resources.getStringArray(R.array.steps_video)[1], activity.view<TextView>(R.id.tvStepText).text.toString())

        // A free user picking 60 s stays at 30 s and is told it is premium.
        val selector = activity.view<SegmentedButtonGroup>(R.id.durationSelector)
        // Position 1 is the 60 s choice. The expected position 0 afterwards shows the choice was
        // undone, and the count stays at the 30 s value.
        selector.setPosition(1, true)
        assertEquals(0, selector.position)
        assertEquals(3, activity.sliceCount())
        val info = ShadowDialog.getLatestDialog()
        assertTrue(info.isShowing)
        assertEquals(app.getString(R.string.sixty_seconds_title), info.findViewById<TextView>(R.id.tvTitle)!!.text.toString())

        // Premium: 60 s slices.
        closeScreen()
        StatusCache.setCommands30(listOf("-i a0", "-i a1", "-i a2"))
        StatusCache.setCommands60(listOf("-i b0", "-i b1"))
        StatusCache.setDurations60(listOf(60000L, 10000L))
        // Premium is stored before open, so this screen starts as premium and accepts the 60 s
        // choice.
        AppPreferences.setInAppPurchased(app, true)
        val premium = open("$out/v30_0.mp4", source.path, 70000L)
        premium.view<SegmentedButtonGroup>(R.id.durationSelector).setPosition(1, true)
        // Two slices, 60 s and 10 s, cover the 70 s video.
        assertEquals(2, premium.sliceCount())
        assertEquals(View.GONE, premium.view<View>(R.id.tvLimit).visibility)

        // Without the editor's commands, unchecking split makes one slice of the whole video.
        closeScreen()
        // Opened on the source itself, the three slices match 70 s cut every 30 s: 30, 30 and 10.
        val plain = open(source.path, source.path, 70000L)
        assertEquals(3, plain.sliceCount())
        // The click goes to the row layoutSplit, and the checkbox inside it is expected to follow.
        plain.view<View>(R.id.layoutSplit).performClick()
        assertFalse(plain.view<CheckBox>(R.id.cbSplit).isChecked)
        assertEquals(1, plain.sliceCount())
    }

    // Job 2: Start encodes each slice in turn with ffmpeg, each row going to 100.
    @Test
    fun startEncodesEachSliceInTurn() {
        // 35 s at 30 s per slice gives two slices, of 30 s and 5 s.
        val activity = compressAndUpload(35)

        assertEquals(2, activity.sliceCount())
        assertTrue(activity.sliceDone(0) && activity.sliceDone(1))
        val outputs = outputs()
        assertEquals(2, outputs.size)
        // Each output must be non-empty and under 16 MiB, which is 16,777,216 bytes.
        outputs.forEach { assertTrue(it.length() > 0 && it.length() < 16L * 1024 * 1024) }
        assertEquals(View.GONE, activity.view<View>(R.id.btnStart).visibility)
    }

    // Job 3: the outputs go to the messaging media API, the media record is made and its id kept;
    // offline, Start says there is no internet.
    @Test
    fun uploadsAndCreatesTheMediaRecord() {
        val activity = compressAndUpload(35)

        val uploads = uploads()
        assertEquals(2, uploads.size)
        // Sizes are compared in order, so each slice must be uploaded exactly once and whole.
        assertEquals(outputs().map { it.length() }, uploads.map { it.length() })
        val record = mediaRecords().single()
        // record[2] must be the part of each upload name before its first '-', joined with commas
        // in upload order. record[0] is the id that preferences keep.
        assertEquals(uploads.map { it.name.substringBefore('-') }.joinToString(","), record[2])
        assertEquals(record[0], AppPreferences.getLastOptimizedMediaId(app))
        assertEquals(1, AppPreferences.getMediaOptimizedCount(app))
        assertEquals(View.GONE, activity.view<View>(R.id.layoutUploading).visibility)

        closeScreen()
        // Offline, Start is refused at once: the no_internet toast shows and btnStart stays
        // visible.
        setOnline(false)
        // video(5) appears twice but is encoded at most once, since the file is reused.
        val offline = open(video(5).path, video(5).path, 5000L)
        offline.view<View>(R.id.btnStart).performClick()
        assertEquals(app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, offline.view<View>(R.id.btnStart).visibility)
    }

    /**
     * Stands in for an editor command whose 1080 wide output is large: lossless noise, so the size
     * depends on the width that the retries put in place of "scale=1080:".
     */
    private fun noiseCommand(source: File, frames: Int, output: File) =
        "-i '${source.path}' -filter_complex \"[0]scale=1080:trunc(ow/a/2)*2,noise=alls=100:allf=t\" " +
                "-c:v libx264 -qp 0 -preset ultrafast -frames:v $frames -an -f mp4 -y ${output.path}"

    /**
     * Caches a single slice with output v30_0.mp4 in the data folder and a 5 s duration. It then
     * opens on that output with the 35 s source.
     */
    private fun openCached(command: (File) -> String): CompressActivity {
        val source = video(35)
        val output = File(Globals.getDataDir(app), "v30_0.mp4")
        // The command is built from the output file, so it writes exactly where the cached output
        // list points.
        StatusCache.setCommands30(listOf(command(output)))
        StatusCache.setOutputs30(listOf(output.path))
        StatusCache.setDurations30(listOf(5000L))
        StatusCache.setSourcePaths(listOf(source.path))
        return open(output.path, source.path, 35000L)
    }

    // Job 2, the size rule: an output over 16 MB is encoded again smaller; one that stays over
    // after every retry shows the video-limit dialog, whose Back restores Start.
    @Test
    fun anOutputOver16MbIsEncodedAgainSmallerOrShowsTheLimit() {
        // With 18 frames, the kept upload must end up between 8 and 16 MiB inclusive: under the
        // limit, but not below half of it.
        val activity = openCached { noiseCommand(video(35), 18, it) }
        activity.view<View>(R.id.btnStart).performClick()
        waitUntil { activity.view<View>(R.id.layoutSend).visibility == View.VISIBLE }
        val kept = uploads().single()
        assertTrue(kept.length() in 8L * 1024 * 1024..16L * 1024 * 1024)
        assertTrue(activity.sliceDone(0))

        closeScreen()
        // With 40 frames, the output is expected to stay over 16 MiB after every retry, so the
        // limit dialog must appear.
        val tooBig = openCached { noiseCommand(video(35), 40, it) }
        tooBig.view<View>(R.id.btnStart).performClick()
        // The limit dialog is recognised by its btnStop view.
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.btnStop) != null }
        // The oversized output stays on disk; only the upload count shows that nothing was sent.
        assertTrue(File(Globals.getDataDir(app), "v30_0.mp4").length() > 16L * 1024 * 1024)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnBack)!!.performClick()
        assertEquals(View.VISIBLE, tooBig.view<View>(R.id.btnStart).visibility)
        // Still one: the upload from the first half of this test.
        assertEquals(1, uploads().size)
    }

    // The last slice ends on FFmpeg's thread: losing the network meanwhile says so and closes.
    @Test
    fun networkLostWhileEncodingSaysSoAndCloses() {
        // Five seconds gives a single slice. Going offline right after Start means the network is
        // lost while that slice encodes.
        val activity = open(video(5).path, video(5).path, 5000L)
        activity.view<View>(R.id.btnStart).performClick()
        setOnline(false)
        // The screen must finish by itself and make no upload.
        waitUntil { activity.isFinishing }
        assertEquals(app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast())
        assertTrue(uploads().isEmpty())
    }

    // Each failure says so and closes: a slice ffmpeg can't encode, a create-media request that
    // fails, a failed upload (the other slice then stays un-sent), and a company-number request
    // that fails.
    @Test
    fun eachFailureSaysSoAndCloses() {
        // The command reads a file that does not exist, so ffmpeg fails and generic_error is
        // shown.
        startFailsWith(R.string.generic_error, openCached { "-i '${File(media, "missing.mp4").path}' -y ${it.path}" })
        // A directory where media.tsv should be written makes saving the media record fail. The
        // one upload before it still counts.
        File(mediaDir, "media.tsv").mkdir()
        startFailsWith(R.string.upload_failed, open(video(5).path, video(5).path, 5000L))
        assertEquals(1, uploads().size)
        // Deleting the uploads folder makes the next upload fail.
        File(mediaDir, "uploads").deleteRecursively()
        startFailsWith(R.string.upload_failed, open(video(35).path, video(35).path, 35000L))
        // With the server stopped, every request fails, and the expected message is still
        // upload_failed.
        server.stop()
        startFailsWith(R.string.upload_failed, open(video(5).path, video(5).path, 5000L))
    }

    // Job 4: Send opens the messenger with the media id; the chooser when several are installed,
    // a message when none is.
    @Test
    fun sendOpensTheMessengerWithTheMediaId() {
        var activity = compressAndUpload()
        val mediaId = AppPreferences.getLastOptimizedMediaId(app)
        // With no messenger installed, the click only shows the missing toast and starts nothing.
        activity.view<View>(R.id.btnSendWhatsapp).performClick()
        assertEquals(app.getString(R.string.whatsapp_missing), ShadowToast.getTextOfLatestToast())
        install("com.whatsapp")
        activity.view<View>(R.id.btnSendWhatsapp).performClick()
        val sent = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_VIEW, sent.action)
        assertEquals("com.whatsapp", sent.`package`)
        assertEquals("api.whatsapp.com", sent.data!!.host)
        assertEquals("15550100001", sent.data!!.getQueryParameter("phone"))
        assertTrue(sharedText(sent).endsWith("<$mediaId>"))

        closeScreen()
        // With the business package also installed, two messengers are present and a chooser
        // appears. Its third option stays hidden because that package is absent.
        install("com.whatsapp.w4b")
        activity = compressAndUpload()
        activity.view<View>(R.id.btnSendWhatsapp).performClick()
        val chooser = ShadowDialog.getLatestDialog()
        assertEquals(View.GONE, chooser.findViewById<View>(R.id.btnGbWhatsapp)!!.visibility)
        chooser.findViewById<View>(R.id.btnWhatsappBusiness)!!.performClick()
        // Choosing an option closes the chooser and starts the chosen package.
        assertFalse(chooser.isShowing)
        assertEquals("com.whatsapp.w4b", shadowOf(activity).nextStartedActivityForResult.intent.`package`)
    }

    /** Sends to the one installed messenger and comes back from it. */
    private fun sendAndComeBack(activity: CompressActivity) {
        activity.view<View>(R.id.btnSendWhatsapp).performClick()
        val sent = shadowOf(activity).nextStartedActivityForResult
        // Returns a cancelled result for the started intent, which Robolectric delivers to the
        // activity's result callback.
        shadowOf(activity).receiveResult(sent.intent, Activity.RESULT_CANCELED, null)
    }

    // Job 5: back from the messenger, a free user within the limit is checked with the server; past
    // both limits the time-to-upgrade dialog leads to the paywall; premium users rate once.
    @Test
    fun backFromTheMessengerFollowsTheLimitRules() {
        install("com.whatsapp")
        // With setAccess(1), this run must end at the rating dialog with the feature and rate-us
        // flags set.
        server.setAccess(1)
        var activity = compressAndUpload()
        sendAndComeBack(activity)
        waitUntil { ShadowDialog.getLatestDialog() is RatingDialog }
        assertEquals(1, AppPreferences.getMediaOptimizedCount(app))
        assertTrue(AppPreferences.isFeatureEnabled(app))
        assertTrue(AppPreferences.isRateUs(app))

        closeScreen()
        AppPreferences.setInUserLifeTimePurchased(app, false)
        // One below the count limit, so this run reaches it. Credit used then equals the free
        // credit, meaning both limits are hit.
        AppPreferences.setMediaOptimizedCount(app, AppPreferences.getMediaOptimizedCountLimit(app) - 1)
        activity = compressAndUpload()
        assertEquals(AppPreferences.getLimitFreeCredit(app), AppPreferences.getCreditUsed(app))
        sendAndComeBack(activity)
        val upgrade = ShadowDialog.getLatestDialog()
        assertNotNull(upgrade.findViewById<View>(R.id.layoutProPlan))
        upgrade.findViewById<View>(R.id.layoutProPlan)!!.performClick()
        // The pro plan starts PurchaseActivity, and once the main looper runs, this screen is
        // finishing.
        assertEquals(PurchaseActivity::class.java.name, shadowOf(activity).nextStartedActivityForResult.intent.component!!.className)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)

        closeScreen()
        // Clearing rate-us lets the premium user be offered the rating dialog once more.
        AppPreferences.setRateUs(app, false)
        AppPreferences.setInAppPurchased(app, true)
        activity = compressAndUpload()
        sendAndComeBack(activity)
        val rating = ShadowDialog.getLatestDialog()
        assertTrue(rating is RatingDialog)
        rating.dismiss()
        sendAndComeBack(activity)
        shadowOf(Looper.getMainLooper()).idle()
        // After the second return, the latest dialog is still the dismissed one, so no new rating
        // dialog was shown.
        assertTrue(ShadowDialog.getLatestDialog() === rating)
    }

    // Job 6: Cancel stops the encoding and closes, as Done and Back do (the interstitial stand-in
    // has no ad to show); a purchase broadcast switches the screen to premium.
    @Test
    fun cancelDoneAndBackCloseTheScreen() {
        var activity = open(video(35).path, video(35).path, 35000L)
        activity.view<View>(R.id.btnStart).performClick()
        // Waiting for the first output means Cancel lands while the second of the two slices is
        // encoding.
        waitUntil { outputs().isNotEmpty() }
        activity.view<View>(R.id.btnCancel).performClick()
        assertTrue(activity.isFinishing)
        // Gives the stopped encoder a second to exit before checking that no ffmpeg process is
        // left.
        Thread.sleep(1000)
        assertTrue(noFfmpegRunning())
        closeScreen()
        shadowOf(Looper.getMainLooper()).idle()
        // Only the first slice's output exists, and nothing was uploaded.
        assertEquals(1, outputs().size)
        assertTrue(uploads().isEmpty())
        assertFalse(Thread.getAllStackTraces().keys.any { it.name == "MainActivity" && it.isAlive })

        activity = open(video(5).path, video(5).path, 5000L)
        // Premium is stored first, then the purchase broadcast is sent and the main looper run so
        // the open screen updates.
        AppPreferences.setInAppPurchased(app, true)
        app.sendBroadcast(Intent(Globals.purchaseBroadcastAction))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.premium), activity.view<TextView>(R.id.tvPremium).text.toString())
        assertEquals(View.GONE, activity.view<View>(R.id.btnUpgrade).visibility)
        assertEquals(View.GONE, activity.view<View>(R.id.layoutAds).visibility)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)

        closeScreen()
        activity = compressAndUpload()
        activity.view<View>(R.id.btnDone).performClick()
        assertTrue(activity.isFinishing)
    }
}
