/*
 * Lets the user pick a sub-range of a video and returns it in milliseconds. The range bar holds
 * percentages, and startMs and endMs turn them into times once the player knows the duration; the
 * same formulas run in reverse to restore an earlier range. A 100 ms loop on the main thread keeps
 * playback inside the range and refreshes the label until onDestroy removes it.
 */
package com.example.purestatusapp.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import android.widget.VideoView
import com.example.purestatusapp.localehelper.LocaleAwareCompatActivity
import com.example.purestatusapp.utility.RangeSeekBar
import res.LayoutIds
import res.ViewIds
import java.util.Locale

/**
 * The trim screen: plays the video between the two thumbs of the range bar (0..100 of its length)
 * and hands the chosen range back in milliseconds (lastMinValue / lastMaxValue, start_crop /
 * end_crop as the editor sends them).
 */
class ActVideoTrimmer : LocaleAwareCompatActivity() {

    private lateinit var videoView: VideoView
    private lateinit var rangeBar: RangeSeekBar
    private lateinit var rangeText: TextView
    /**
     * This stays zero until the player is prepared, which makes startMs and endMs both zero before
     * then.
     */
    private var durationMs = 0L
    private val loopHandler = Handler(Looper.getMainLooper())
    private val loop = object : Runnable {
        override fun run() {
            val position = videoView.currentPosition
            // Skipped while the duration is unknown. For a 30000 ms video with thumbs at 10 and
            // 80, playback past 24000 ms jumps back to 3000.
            if (durationMs > 0 && (position < startMs() || position >= endMs())) {
                videoView.seekTo(startMs().toInt())
            }
            rangeText.text = String.format(Locale.US, "%.1f s - %.1f s", startMs() / 1000.0, endMs() / 1000.0)
            loopHandler.postDelayed(this, 100)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.act_video_trimmer)
        videoView = findViewById<VideoView>(ViewIds.trimVideoView)!!
        rangeBar = findViewById<RangeSeekBar>(ViewIds.rangeSeekBar)!!
        rangeText = findViewById<TextView>(ViewIds.trimRangeText)!!

        // Without a path the screen closes before the loop or the click listeners are set.
        val path = intent.getStringExtra("trim_video_uri") ?: return finish()
        val lastMin = intent.getLongExtra("lastMinValue", 0L)
        val lastMax = intent.getLongExtra("lastMaxValue", 0L)
        videoView.setOnPreparedListener { player ->
            player.isLooping = true
            durationMs = player.duration.toLong()
            if (durationMs > 0 && lastMax > lastMin) {
                // Restoring 3000 to 24000 ms of a 30000 ms video gives 10 and 80; integer division
                // rounds down, so 24500 ms gives 81, not 82.
                rangeBar.maxValue = (lastMax * 100 / durationMs).toInt()
                rangeBar.minValue = (lastMin * 100 / durationMs).toInt()
            }
            videoView.seekTo(startMs().toInt())
            videoView.start()
        }
        videoView.setVideoPath(path)
        loopHandler.post(loop)

        findViewById<TextView>(ViewIds.trimDone)!!.setOnClickListener {
            // end_crop is the time cut off the end: 30000 - 24000 = 6000 ms in the example above.
            val result = Intent()
                .putExtra("lastMinValue", startMs())
                .putExtra("lastMaxValue", endMs())
                .putExtra("start_crop", startMs())
                .putExtra("end_crop", durationMs - endMs())
            setResult(RESULT_OK, result)
            finish()
        }
        findViewById<TextView>(ViewIds.trimCancel)!!.setOnClickListener { finish() }
    }

    private fun startMs(): Long = durationMs * rangeBar.minValue / 100

    private fun endMs(): Long = durationMs * rangeBar.maxValue / 100

    override fun onDestroy() {
        // Without this the runnable keeps reposting itself and keeps holding the activity after it
        // is gone.
        loopHandler.removeCallbacks(loop)
        super.onDestroy()
    }
}
