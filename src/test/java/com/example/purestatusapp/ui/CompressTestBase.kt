/*
 * Shared setup and probes for the compressor tests. Before each test a fresh temp directory backs
 * a new AppServer, and after it any FFmpegKit work is cancelled, the screen is closed and the
 * server stopped. The media directory lives in the companion object, so generated inputs outlast
 * single tests. waitUntil keeps idling Robolectric's paused main looper so callbacks posted by
 * background threads run while the test polls. The other helpers read what the server wrote under
 * mediaDir and the app's data dir, and switch the shadow connectivity and package managers.
 */
package com.example.purestatusapp.ui

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import androidx.core.content.FileProvider
import com.arthenica.ffmpegkit.FFmpegKit
import com.example.purestatusapp.R
import com.example.purestatusapp.utility.Globals
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import server.AppServer
import java.io.File
import java.net.URLDecoder
import java.nio.file.Files

/**
 * What the compressor tests share: the server replacement started for each test, Debian's ffmpeg,
 * the network switch, the installed messengers and a wait that keeps the main looper running.
 */
abstract class CompressTestBase {

    companion object {
        val media: File = Files.createTempDirectory("compress-media").toFile()

        fun ffmpeg(vararg args: String) {
            // -y overwrites existing outputs and -v error keeps the log quiet, and a non-zero exit
            // fails the calling test.
            val process = ProcessBuilder(listOf("/usr/bin/ffmpeg", "-v", "error", "-y") + args).inheritIO().start()
            assertEquals(0, process.waitFor())
        }
    }

    protected val app: Application = RuntimeEnvironment.getApplication()
    protected lateinit var mediaDir: File
    protected lateinit var server: AppServer
    protected var controller: ActivityController<out Activity>? = null
    /**
     * Saved when the test instance is built, so setOnline(true) can put the original network back.
     */
    private val defaultNetwork =
        (app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo

    @Before
    fun startServer() {
        // FileProvider keeps each authority's roots in a static cache; each test has its own files dir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        mediaDir = Files.createTempDirectory("compress-server").toFile()
        server = AppServer(AppServer.APP_SETTINGS, AppServer.SERVER_SETTINGS, mediaDir.toPath())
        server.start()
    }

    @After
    fun stopAll() {
        // Any encode still running is cancelled so it cannot carry on after the test.
        FFmpegKit.cancel()
        closeScreen()
        server.stop()
    }

    protected fun closeScreen() {
        // An already destroyed activity is skipped, so calling this twice, as the tests and
        // stopAll do, does no harm.
        controller?.let { if (!it.get().isDestroyed) it.pause().stop().destroy() }
    }

    protected fun waitUntil(timeoutMs: Long = 180_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            // Past the deadline, check throws IllegalStateException with "timed out".
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // One last idle runs whatever was posted by the step that met the condition.
        shadowOf(Looper.getMainLooper()).idle()
    }

    protected fun <T : View> Activity.view(id: Int): T = findViewById<T>(id)!!

    /** Taps Start on [activity], waits for it to close, checks it said [message] and nothing else, and closes it. */
    protected fun startFailsWith(message: Int, activity: Activity) {
        val toasts = ShadowToast.shownToastCount()
        activity.view<View>(R.id.btnStart).performClick()
        waitUntil(30_000) { activity.isFinishing }
        // The pause and idle let any later toast show up, so the count check proves exactly one
        // toast appeared.
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast())
        assertEquals(toasts + 1, ShadowToast.shownToastCount())
        closeScreen()
    }

    protected fun outputs(): List<File> =
        File(Globals.getDataDir(app)).listFiles { f: File -> f.name.endsWith(".mp4") }!!.sortedBy { it.name }

    protected fun uploads(): List<File> = File(mediaDir, "uploads").listFiles()!!.sortedBy { it.name }

    protected fun mediaRecords(): List<List<String>> =
        File(mediaDir, "media.tsv").takeIf { it.exists() }?.readLines()?.map { it.split("\t") } ?: emptyList()

    protected fun setOnline(online: Boolean) {
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network is how this check reads offline.
        shadowOf(manager).setActiveNetworkInfo(if (online) defaultNetwork else null)
    }

    protected fun install(vararg packages: String) {
        for (name in packages) {
            shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = name })
        }
    }

    protected fun sharedText(intent: Intent): String =
        URLDecoder.decode(intent.data!!.getQueryParameter("text")!!.replace(" ", "+"), "UTF-8")

    /** No ffmpeg started by this test is still running. */
    protected fun noFfmpegRunning(): Boolean =
        ProcessHandle.current().descendants().noneMatch { it.info().command().orElse("").endsWith("ffmpeg") }
}
