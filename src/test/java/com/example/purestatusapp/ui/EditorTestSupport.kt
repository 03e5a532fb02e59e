/*
 * Makes media with the system ffmpeg binary in the app cache, starts VideoEditActivity through
 * Robolectric with the extras the home screen sends, and drives it with clicks, touches, drags and
 * pinches. Each interaction helper ends by running the main Looper, so posted work has finished
 * before a test asserts. Output names depend only on the length or colour, so repeated calls with
 * one argument rewrite the same file.
 */
package com.example.purestatusapp.ui

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** Starts the editor the way the home screen's openEditor does, with media made by ffmpeg. */
object EditorTestSupport {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Logging is set to errors only and "-y" is appended, so an existing output file is
     * overwritten. The merged output is read to the end before waitFor, so a full pipe cannot
     * stall ffmpeg. A non-zero exit fails the test.
     */
    fun ffmpeg(vararg args: String) {
        val process = ProcessBuilder(listOf("/usr/bin/ffmpeg", "-v", "error") + args + "-y")
            .redirectErrorStream(true).start()
        process.inputStream.readBytes()
        check(process.waitFor() == 0) { "ffmpeg failed: ${args.joinToString(" ")}" }
    }

    /** A silent test-pattern video of the given length. */
    fun video(seconds: Int): File = File(app.cacheDir, "clip_$seconds.mp4").also {
        // testsrc at rate 10 gives ten frames a second, e.g. 30 frames of 160x120 for seconds = 3.
        ffmpeg("-f", "lavfi", "-i", "testsrc=duration=$seconds:size=160x120:rate=10", "-pix_fmt", "yuv420p", it.path)
    }

    /** A photo of one colour (an ffmpeg colour name). */
    fun photo(color: String): File = File(app.cacheDir, "photo_$color.png").also {
        ffmpeg("-f", "lavfi", "-i", "color=c=$color:s=96x64", "-frames:v", "1", it.path)
    }

    fun openVideo(video: File, durationMs: Long): VideoEditActivity = open(
        Intent(app, VideoEditActivity::class.java)
            .putExtra("path", video.path)
            .putExtra("videoDuration", durationMs)
    )

    fun openPhotos(vararg photos: File): VideoEditActivity = open(
        Intent(app, VideoEditActivity::class.java)
            .putExtra("needToShowPhotos", true)
            .putStringArrayListExtra("photoUris", ArrayList(photos.map { it.path }))
    )

    private fun open(intent: Intent): VideoEditActivity {
        // setup() runs create, start and resume; idle() then runs what those steps posted to the
        // main Looper.
        val activity = Robolectric.buildActivity(VideoEditActivity::class.java, intent).setup().get()
        idle()
        return activity
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun click(view: View) {
        view.performClick()
        idle()
    }

    fun clickRow(list: RecyclerView, position: Int) {
        // An unattached RecyclerView has no size, so it is measured and laid out at 1080x200
        // first. A row with no bound holder in that area makes the !! below throw.
        list.measure(
            View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY)
        )
        list.layout(0, 0, 1080, 200)
        click(list.findViewHolderForAdapterPosition(position)!!.itemView)
    }

    /** Sends one touch event whose raw and local coordinates are the same. */
    fun touch(view: View, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        // Down time equals event time and metastate is 0; the pooled event is recycled once
        // dispatched.
        val event = MotionEvent.obtain(now, now, action, x, y, 0)
        view.dispatchTouchEvent(event)
        event.recycle()
        idle()
    }

    /** A finger put down on the view, moved by (dx, dy) and lifted. */
    fun drag(view: View, dx: Float, dy: Float) {
        // Always starts at (10, 10), so drag(v, 50f, 0f) moves the finger from (10, 10) to (60,
        // 10).
        touch(view, MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(view, MotionEvent.ACTION_MOVE, 10f + dx, 10f + dy)
        touch(view, MotionEvent.ACTION_UP, 10f + dx, 10f + dy)
    }

    /** Two fingers that start 300 px apart and end [endSpan] px apart. */
    fun pinch(view: View, endSpan: Float) {
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, span: Float, pointers: Int) {
            val props = Array(pointers) { i -> MotionEvent.PointerProperties().apply { id = i; toolType = MotionEvent.TOOL_TYPE_FINGER } }
            // The two fingers sit at y = 200, span px apart around x = 400; with span 300 they are
            // at 250 and 550.
            val coords = Array(pointers) { i -> MotionEvent.PointerCoords().apply { x = 400f + (if (i == 0) -span / 2 else span / 2); y = 200f } }
            val event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, pointers, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
            view.dispatchTouchEvent(event)
            event.recycle()
        }
        send(MotionEvent.ACTION_DOWN, 300f, 1)
        // Pointer index 1 in the action's index bits marks the second finger as the one going
        // down.
        send(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300f, 2)
        // Five moves step the span linearly to endSpan, each 20 ms after the last. For endSpan =
        // 600 the spans are 360, 420, 480, 540 and 600.
        for (step in 1..5) {
            SystemClock.sleep(20)
            send(MotionEvent.ACTION_MOVE, 300f + (endSpan - 300f) * step / 5, 2)
        }
        send(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), endSpan, 2)
        send(MotionEvent.ACTION_UP, endSpan, 1)
        idle()
    }

    /** Types a label in the open text editor and presses Done. */
    fun addLabel(activity: VideoEditActivity, text: String) {
        click(activity.binding.textButton)
        activity.binding.searchInput.setText(text)
        click(activity.binding.doneBtn)
    }
}
