/*
 * Drives the editor's trim, sound, music and export paths end to end under Robolectric, with the
 * trimmer activity, the music dialog and the FFmpeg run all real. Device audio comes from
 * AudioStore, registered under MediaStore's authority. Every MediaPlayer the app creates is
 * collected through ShadowMediaPlayer's create listener, so the tests can read the music player's
 * state. Playback is stepped by hand: prepare registers a length for a file, prepares a shadow
 * player and fires the VideoView's prepared listener. The tests then let time pass so the editor's
 * loops run, and export results are read back from StatusCache.
 */
package com.example.purestatusapp.ui

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.media.MediaPlayer
import android.net.Uri
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import android.widget.VideoView
import androidx.recyclerview.widget.RecyclerView
import app.music.SelectMusicDialog
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.ReturnCode
import com.example.purestatusapp.ui.EditorTestSupport.addLabel
import com.example.purestatusapp.ui.EditorTestSupport.click
import com.example.purestatusapp.ui.EditorTestSupport.clickRow
import com.example.purestatusapp.ui.EditorTestSupport.idle
import com.example.purestatusapp.ui.EditorTestSupport.idleFor
import com.example.purestatusapp.ui.EditorTestSupport.openPhotos
import com.example.purestatusapp.ui.EditorTestSupport.openVideo
import com.example.purestatusapp.ui.EditorTestSupport.photo
import com.example.purestatusapp.ui.EditorTestSupport.touch
import com.example.purestatusapp.ui.EditorTestSupport.video
import com.example.purestatusapp.utility.Globals
import com.example.purestatusapp.utility.RangeCustomSeekBar
import com.example.purestatusapp.utility.RangeSeekBar
import com.example.purestatusapp.utility.StatusCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import res.DrawableRes
import res.ViewIds
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** [editor-tools]: trim, sound, music and export, through the editor opened as the home screen opens it. */
@RunWith(RobolectricTestRunner::class)
class VideoEditToolsTest {

    /** MediaStore's audio table for the test: the rows it holds, filtered by the query's "column >= ?". */
    class AudioStore : ContentProvider() {
        override fun onCreate() = true
        /**
         * Only the first selection argument is read; it is parsed as a Long and compared with each
         * row's duration. Projection, selection text and sort order are ignored, so rows always
         * come back in the order of tracks.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
            val columns = arrayOf(MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DISPLAY_NAME)
            // With no arguments the bound is 0, and all three rows pass.
            val least = args?.firstOrNull()?.toLong() ?: 0L
            return MatrixCursor(columns).apply { tracks.filter { it[3] as Long >= least }.forEach { addRow(it) } }
        }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

        companion object {
            /**
             * Ids 1 and 3 are long tracks and id 2 lasts 2,000 ms. The music test's expected count
             * of two means only the short one is dropped, so the dialog lists id 1 and then id 3.
             */
            val tracks = listOf(
                arrayOf<Any>(1L, "Morning Song", "Band", 60_000L, "morning.mp3"),
                arrayOf<Any>(2L, "Beep", "Phone", 2_000L, "beep.mp3"),
                arrayOf<Any>(3L, "Evening", "Band", 45_000L, "evening.mp3")
            )
        }
    }

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Registering the length first is what lets the shadow player's prepare succeed. The
     * VideoView's prepared listener is then fired by hand, since nothing prepares it otherwise.
     */
    private fun prepare(videoView: VideoView, file: File, durationMs: Int): MediaPlayer {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.path), ShadowMediaPlayer.MediaInfo(durationMs, 0))
        val player = MediaPlayer().apply { setDataSource(file.path); prepare() }
        shadowOf(videoView).onPreparedListener.onPrepared(player)
        idle()
        return player
    }

    /** Serves AudioStore as the device's audio, gives track [id] its length, and returns the players made from now on. */
    private fun deviceTrack(id: Long, durationMs: Int): List<MediaPlayer> {
        // Registering under MediaStore.AUTHORITY sends every media URI the app queries in this
        // test to AudioStore.
        Robolectric.setupContentProvider(AudioStore::class.java, MediaStore.AUTHORITY)
        val players = mutableListOf<MediaPlayer>()
        // The list is filled as players are created, so callers read it after the app acts; its
        // last entry is the newest player.
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        val track = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id)
        // Media info is keyed by the track's content URI with its id appended, so a player opened
        // on that URI can prepare with this length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, track), ShadowMediaPlayer.MediaInfo(durationMs, 0))
        return players
    }

    private fun editorVideoView(activity: VideoEditActivity) = activity.binding.adContainer.getChildAt(0) as VideoView

    private fun musicDialog(activity: VideoEditActivity) = activity.supportFragmentManager.findFragmentByTag("music_dialog") as SelectMusicDialog

    private fun iconOf(view: android.widget.ImageView): Int = shadowOf(view.drawable as Drawable).createdFromResId

    @Test
    fun trimReturnsTheRangeTheEditorLoopsAndCancelKeepsIt() {
        val clip = video(4)
        val editor = openVideo(clip, 4000L)
        prepare(editorVideoView(editor), clip, 4000)

        // The trim button starts the trimmer for a result, passing the clip path and the full 4000
        // ms as the current maximum.
        click(editor.binding.trimButton)
        val request = shadowOf(editor).nextStartedActivityForResult.intent
        assertEquals(ActVideoTrimmer::class.java.name, request.component!!.className)
        assertEquals(clip.path, request.getStringExtra("trim_video_uri"))
        assertEquals(4000L, request.getLongExtra("lastMaxValue", 0L))

        val trimmer = Robolectric.buildActivity(ActVideoTrimmer::class.java, request).setup().get()
        prepare(trimmer.findViewById<VideoView>(ViewIds.trimVideoView)!!, clip, 4000)
        val bar = trimmer.findViewById<RangeSeekBar>(ViewIds.rangeSeekBar)!!
        // The test treats the usable track as starting 25 px inside the left padding and being 50
        // px narrower than the padded width.
        val left = bar.paddingLeft + 25f
        val width = bar.width - bar.paddingLeft - bar.paddingRight - 50f
        touch(bar, MotionEvent.ACTION_DOWN, left, 10f)
        // The left thumb is dragged one pixel past a quarter of the track, and the right thumb one
        // pixel past three quarters. That gives 0.25 × 4000 = 1000 ms and 0.75 × 4000 = 3000 ms.
        touch(bar, MotionEvent.ACTION_MOVE, left + width * 0.25f + 1f, 10f)
        touch(bar, MotionEvent.ACTION_UP, left + width * 0.25f + 1f, 10f)
        touch(bar, MotionEvent.ACTION_DOWN, left + width, 10f)
        touch(bar, MotionEvent.ACTION_MOVE, left + width * 0.75f + 1f, 10f)
        touch(bar, MotionEvent.ACTION_UP, left + width * 0.75f + 1f, 10f)
        click(trimmer.findViewById<View>(ViewIds.trimDone)!!)
        val result = shadowOf(trimmer)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertEquals(1000L, result.resultIntent.getLongExtra("lastMinValue", -1L))
        assertEquals(3000L, result.resultIntent.getLongExtra("lastMaxValue", -1L))

        // Feeding the result back reloads the video, and the new player must start at the trimmed
        // minimum of 1000 ms.
        shadowOf(editor).receiveResult(request, Activity.RESULT_OK, result.resultIntent)
        idle()
        val reloaded = prepare(editorVideoView(editor), clip, 4000)
        assertEquals(1000, reloaded.currentPosition)
        // Both the player and the view seek to 3100 ms, past the 3000 ms maximum, and 150 ms then
        // pass. Playback must be back at 1000–1100 ms, so the editor loops inside the range.
        reloaded.seekTo(3100)
        editorVideoView(editor).seekTo(3100)
        idleFor(150)
        assertTrue(reloaded.currentPosition in 1000..1100)

        click(editor.binding.trimButton)
        val again = shadowOf(editor).nextStartedActivityForResult.intent
        // A cancelled trim must leave the range alone: the next request still carries 1000 and
        // 3000.
        shadowOf(editor).receiveResult(again, Activity.RESULT_CANCELED, null)
        idle()
        click(editor.binding.trimButton)
        val third = shadowOf(editor).nextStartedActivityForResult.intent
        assertEquals(1000L, third.getLongExtra("lastMinValue", -1L))
        assertEquals(3000L, third.getLongExtra("lastMaxValue", -1L))
    }

    @Test
    fun theTrimBarsMaxThumbStillMovesWithMinNearTheEndAndItsTrackKeepsItsPaint() {
        val clip = video(4)
        val editor = openVideo(clip, 4000L)
        click(editor.binding.trimButton)
        val trimmer = Robolectric.buildActivity(ActVideoTrimmer::class.java, shadowOf(editor).nextStartedActivityForResult.intent).setup().get()
        prepare(trimmer.findViewById<VideoView>(ViewIds.trimVideoView)!!, clip, 4000)
        val bar = trimmer.findViewById<RangeSeekBar>(ViewIds.rangeSeekBar)!!
        bar.layout(0, 0, 2000, 100)
        val left = bar.paddingLeft + 25f
        val width = bar.width - bar.paddingLeft - bar.paddingRight - 50f
        touch(bar, MotionEvent.ACTION_DOWN, left, 10f)
        // The min thumb goes to 96% of the track. The next down at the far right must still take
        // the max thumb, and after its drag toward the middle the values read 96 and 100.
        touch(bar, MotionEvent.ACTION_MOVE, left + width * 0.96f + 1f, 10f)
        touch(bar, MotionEvent.ACTION_UP, left + width * 0.96f + 1f, 10f)
        touch(bar, MotionEvent.ACTION_DOWN, left + width, 10f)
        touch(bar, MotionEvent.ACTION_MOVE, left + width * 0.5f, 10f)
        touch(bar, MotionEvent.ACTION_UP, left + width * 0.5f, 10f)
        assertEquals(96 to 100, bar.minValue to bar.maxValue)

        // The thumbs' rings borrow the track's paint; the next frame's track is drawn as the first.
        val canvas = Canvas()
        // Two passes are drawn so that the checked line comes after the thumbs have used the
        // shared paint once. It must still have the inactive track colour and a 4 px stroke.
        repeat(2) { bar.draw(canvas) }
        val track = shadowOf(canvas).getDrawnLine(2).paint
        assertEquals(app.getColor(res.R.color.slider_inactive_track_color), track.color)
        assertEquals(4f, track.strokeWidth, 0f)
    }

    @Test
    fun soundMutesAndUnmutesAndStaysMutedAfterTheMusicDialogCloses() {
        val clip = video(2)
        val editor = openVideo(clip, 2000L)
        val player = prepare(editorVideoView(editor), clip, 2000)
        val sound = editor.binding.shareButton

        // shareButton is the sound toggle here: each tap swaps its icon and sets the video
        // player's left volume to 0 or 1.
        click(sound)
        assertEquals(DrawableRes.audioOffIcon, iconOf(sound))
        assertEquals(0f, shadowOf(player).leftVolume, 0f)
        click(sound)
        assertEquals(DrawableRes.audioOnIcon, iconOf(sound))
        assertEquals(1f, shadowOf(player).leftVolume, 0f)

        click(sound)
        // With sound off, opening the music dialog and closing it with filterFirstButton must not
        // bring the volume back.
        click(editor.binding.musicButton)
        val dialog = musicDialog(editor)
        click(dialog.requireView().findViewById<View>(ViewIds.filterFirstButton)!!)
        assertEquals(0f, shadowOf(player).leftVolume, 0f)
    }

    @Test
    fun musicIsChosenFromTheDeviceAndLoopsInTheEditor() {
        val players = deviceTrack(1L, 60_000)
        val clip = video(4)
        val editor = openVideo(clip, 4000L)
        prepare(editorVideoView(editor), clip, 4000)

        click(editor.binding.musicButton)
        var dialog = musicDialog(editor)
        // Opening the dialog asks for READ_MEDIA_AUDIO, and the test answers with a denial through
        // the activity's own callback.
        val permission = shadowOf(editor).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_MEDIA_AUDIO), permission.requestedPermissions.toList())
        editor.onRequestPermissionsResult(permission.requestCode, permission.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        val message = dialog.requireView().findViewById<TextView>(ViewIds.filterLabelFive)!!
        assertEquals(View.VISIBLE, message.visibility)
        assertEquals(app.getString(res.R.string.permission_denied), message.text.toString())
        click(dialog.requireView().findViewById<View>(ViewIds.filterFirstButton)!!)

        // After the grant, the dialog is reopened and this time lists the device tracks.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        click(editor.binding.musicButton)
        dialog = musicDialog(editor)
        val view = dialog.requireView()
        val list = view.findViewById<RecyclerView>(ViewIds.filterList)!!
        assertEquals(2, list.adapter!!.itemCount)

        clickRow(list, 0)
        // Row 0 is the 60,000 ms track, and the bar starts at 46 and 52. Its values are hundredths
        // of the track length, as the start computed below shows.
        val bar = view.findViewById<RangeCustomSeekBar>(ViewIds.rangeSeekBar)!!
        assertEquals(46, bar.minValue)
        assertEquals(52, bar.maxValue)
        assertEquals("00:28", view.findViewById<TextView>(ViewIds.filterLabelEight)!!.text.toString())
        assertEquals("00:32", view.findViewById<TextView>(ViewIds.filterLabelFour)!!.text.toString())

        bar.layout(0, 0, 1000, 120)
        val thumb = 12f * bar.resources.displayMetrics.density
        // The touch lands at 49% of the span between the 12 dp thumb insets, between the two
        // thumbs. The 200 px drag to the right must then raise minValue.
        val middle = bar.paddingLeft + thumb + (bar.width - 2 * thumb) * 0.49f
        touch(bar, MotionEvent.ACTION_DOWN, middle, 60f)
        touch(bar, MotionEvent.ACTION_MOVE, middle + 200f, 60f)
        touch(bar, MotionEvent.ACTION_UP, middle + 200f, 60f)
        assertTrue(bar.minValue > 46)
        // Converts the bar value to milliseconds; for example, 50 gives 50 × 60,000 / 100 = 30,000
        // ms.
        val start = bar.minValue * 60_000 / 100

        // Tapping filterTitle closes the dialog and restarts the video from 0, with the music
        // playing from start.
        click(view.findViewById<View>(ViewIds.filterTitle)!!)
        idle()
        assertNull(editor.supportFragmentManager.findFragmentByTag("music_dialog"))
        assertEquals(0, editorVideoView(editor).currentPosition)
        val music = players.last()
        assertTrue(music.isPlaying)
        assertTrue(music.currentPosition in start..start + 100)
        // The music seeks 4100 ms past start, beyond the 4000 ms video, and 150 ms then pass. It
        // must be back near start, so it loops over the video's length.
        music.seekTo(start + 4100)
        idleFor(150)
        assertTrue(music.currentPosition in start..start + 100)

        click(editor.binding.shareButton)
        assertEquals(0f, shadowOf(music).leftVolume, 0f)
    }

    @Test
    fun musicNoLongerThanTheVideoPlaysOnPastItsEndInTheDialog() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        val players = deviceTrack(3L, 45_000)
        val clip = video(2)
        // The editor is told the video lasts 60,000 ms, longer than the 45,000 ms track.
        val editor = openVideo(clip, 60_000L)
        prepare(editorVideoView(editor), clip, 60_000)

        click(editor.binding.musicButton)
        val dialog = musicDialog(editor)
        // Row 1 is id 3, the 45,000 ms track whose length deviceTrack registered.
        clickRow(dialog.requireView().findViewById<RecyclerView>(ViewIds.filterList)!!, 1)
        val music = players.last()
        assertTrue(music.isPlaying)
        // After 46,000 ms, past the track's end, the preview must still be playing and back under
        // 2,000 ms, so it loops over the whole track.
        idleFor(46_000)
        assertTrue(music.isPlaying)
        assertTrue(music.currentPosition < 2_000)
    }

    @Test
    fun doneHandsTheSlicesToTheCompressor() {
        val clip = video(2)
        val editor = openVideo(clip, 70_000L)
        addLabel(editor, "Hello")

        click(editor.binding.nextButton)
        val started = shadowOf(editor).nextStartedActivity
        assertEquals("com.example.purestatusapp.ui.CompressActivity", started.component!!.className)
        // 70,000 ms splits into 30-second slices of 30,000 + 30,000 + 10,000 and 60-second slices
        // of 60,000 + 10,000, with one command per 60-second slice.
        assertEquals(listOf(30_000L, 30_000L, 10_000L), StatusCache.getDurations30())
        assertEquals(listOf(60_000L, 10_000L), StatusCache.getDurations60())
        assertEquals(2, StatusCache.getCommands60().size)
        assertEquals(listOf(clip.path), StatusCache.getSourcePaths())
        assertEquals(StatusCache.getOutputs30()[0], started.getStringExtra("path"))
        assertEquals(clip.path, started.getStringExtra("sourcePath"))
        assertFalse(started.getBooleanExtra("isFromPhoto", true))
        assertEquals(70_000L, started.getLongExtra("videoDuration", 0L))

        val command = StatusCache.getCommands30()[0]
        val watermark = File(Globals.getAppDir(app), "watermark.png")
        // The export writes watermark.png into the app directory, and the first command refers to
        // it by path.
        assertTrue(watermark.exists() && command.contains(watermark.path))
        val output = File(StatusCache.getOutputs30()[0])
        assertEquals(File(Globals.getDataDir(app)).path, output.parent)
        val done = CountDownLatch(1)
        var code: ReturnCode? = null
        // The first command really runs through FFmpegKit. The latch waits up to 120 s for its
        // callback, which stores the return code.
        FFmpegKit.executeAsync(command, { code = it.returnCode; done.countDown() }, null, null)
        assertTrue(done.await(120, TimeUnit.SECONDS))
        assertTrue(ReturnCode.isSuccess(code))
        assertTrue(output.length() > 0)

        val photos = openPhotos(photo("red"), photo("blue"))
        click(photos.binding.nextButton)
        val fromPhotos = shadowOf(photos).nextStartedActivity
        // Two photos give two 30-second commands, and the compressor is told the source is photos.
        assertEquals(2, StatusCache.getCommands30().size)
        assertTrue(fromPhotos.getBooleanExtra("isFromPhoto", false))
    }
}
