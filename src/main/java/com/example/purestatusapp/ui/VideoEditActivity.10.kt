package com.example.purestatusapp.ui

import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import androidx.activity.result.ActivityResultLauncher
import com.example.purestatusapp.localehelper.LocaleAwareCompatActivity
import ui.binding.MainScreenBinding
import app.editor.AudioData
import app.editor.TextData
import app.music.SelectMusicDialog

class VideoEditActivity : LocaleAwareCompatActivity(), SelectMusicDialog.SelectionListener {

    internal lateinit var binding: MainScreenBinding

    companion object {
        /**
         * Shrinks the icon to zero over 200 ms; its visibility is left unchanged.
         */
        private fun hideIconAnimated(icon: ImageView) {
            icon.animate().scaleX(0f).scaleY(0f).setDuration(200).start()
        }
    }

    private var videoView: VideoView? = null
    private var videoUri: Uri? = null
    private var audioPosition: Double = 0.0
    private var lastPosition: Double = 0.0
    private var musicUris: List<Uri> = emptyList()
    private var audioUri: Uri? = null
    private var colors: List<Int>? = null
    private var audioPlayer: MediaPlayer? = null

    private var musicPlayer: MediaPlayer? = null

    private var hideHandler: Handler? = null

    private var mode = ""

    private var fadeAnimator: ValueAnimator? = null

    private val audioClips = mutableListOf<AudioData>()
    private var audioHandler: Handler? = null
    private var progressRunnable: Runnable? = null

    private var photoBitmaps: List<Bitmap> = emptyList()
    private var currentPhotoIndex = 0

    private var activeLabelView: TextView? = null
    private var hasPendingTouch = false

    private var dragging = false

    /**
     * Only one audio player exists at a time. The previous one is stopped and released first, and
     * failures from stopping a player that was never started are ignored.
     */
    private fun prepareAudioPlayer(data: AudioData) {
        try {
            audioPlayer?.let {
                try {
                    it.stop()
                    it.release()
                } catch (e: Exception) {
                    // Ignore
                }
            }
            audioPlayer = null
            val player = MediaPlayer().apply {
                setDataSource(this@VideoEditActivity, data.audioUri)
                setOnPreparedListener { mp ->
                    val vol = if (isAudioEnabled) 1f else 0f
                    mp.setVolume(vol, vol)
                    // MediaPlayer.seekTo takes whole milliseconds, so any fraction of the start
                    // time is dropped.
                    mp.seekTo(data.audioStartTime.toInt())
                    mp.start()
                    startAudioLoop(data.audioStartTime, data.audioEndTime)
                }
                setOnCompletionListener { mp ->
                    startAudioAt(data, mp)
                }
                setOnErrorListener { mp, what, extra ->
                    onAudioError(mp, what, extra)
                }
                prepareAsync()
            }
            // Assigned only after setup succeeds; if setDataSource throws, audioPlayer stays null.
            audioPlayer = player
        } catch (e: Exception) {
            Log.e("VideoEditActivity", "Error setting up audio player: ${e.message}")
        }
    }

    private fun updateToolbarVisibility() {
        val hasOverride = musicUris.isNotEmpty()
        if (hasOverride) {
            binding.trimBtnView.visibility = View.GONE
            binding.soundBtnView.visibility = View.GONE
            binding.musicBtnView.visibility = View.VISIBLE
        } else {
            binding.trimBtnView.visibility = View.VISIBLE
            binding.soundBtnView.visibility = View.VISIBLE
            binding.musicBtnView.visibility = View.VISIBLE
        }
    }

    /**
     * Any pending fade for a label is cancelled before a new one is posted, so repeated calls
     * restart the 2-second delay instead of stacking fades.
     */
    private fun scheduleLabelHide() {
        val views = listOf(
            binding.durationText,
            binding.emptyText,
            binding.subtitleText,
            binding.counterText
        )
        views.forEach { view ->
            labelRemovers[view]?.let { mainHandler.removeCallbacks(it) }
            val removeTask = Runnable { fadeOutLabel(view, this@VideoEditActivity) }
            labelRemovers[view] = removeTask
            mainHandler.postDelayed(removeTask, 2000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = MainScreenBinding.inflate(layoutInflater)
        setContentView(binding.root)

        initColorsAndPlaces()
        setupEditorViews()
        handleIncomingIntent()
        updateToolbarVisibility()
        setupAdapters()
        loadInterstitialAd()
    }

    override fun onDestroy() {
        super.onDestroy()
        videoView?.let {
            it.stopPlayback()
            it.suspend()
        }
        audioPlayer?.let {
            try {
                if (it.isPlaying) it.stop()
                it.release()
            } catch (e: Exception) {
                Log.e("VideoEditActivity", "Error releasing audioPlayer: ${e.message}")
            }
        }
        audioPlayer = null

        videoView = null
        musicPlayer = null
        mediaPlayer = null
        // Pending callbacks are cleared so none run against the destroyed activity's views.
        audioHandler?.removeCallbacksAndMessages(null)
        audioHandler = null
        hideHandler?.removeCallbacksAndMessages(null)
        hideHandler = null
        for (runnable in labelRemovers.values) {
            mainHandler.removeCallbacks(runnable)
        }
        labelRemovers.clear()
        fadeAnimator?.cancel()
        fadeAnimator = null
        deleteIcon = null
        activeLabel = null
        activeLabelView = null
    }

    /**
     * Progress callbacks are removed before the old player is released, so no pending runnable
     * touches a released MediaPlayer.
     */
    override fun onMusicSelected(uri: Uri, startTime: Double, endTime: Double) {
        audioUri = uri
        audioPosition = startTime
        lastPosition = endTime

        progressRunnable?.let { audioHandler?.removeCallbacks(it) }
        audioHandler?.removeCallbacksAndMessages(null)
        audioHandler = null
        progressRunnable = null

        audioPlayer?.let {
            try {
                if (it.isPlaying) it.stop()
                it.release()
            } catch (e: Exception) {
                Log.e("VideoEditActivity", "Error releasing old audio player: ${e.message}")
            }
        }
        audioPlayer = null

        if (musicUris.isNotEmpty()) {
            // Keeps at most one clip per photo index by replacing any earlier clip for the current
            // photo.
            audioClips.removeAll { it.photoIndex == currentPhotoIndex }
            audioClips.add(AudioData(uri, startTime, endTime, currentPhotoIndex))
        }

        setUpMusicPlayer(uri, startTime, endTime)
        dragging = false
    }

    override fun onMusicSelectionCanceled() {
        dragging = false
        mode = ""
        if (musicUris.isNotEmpty()) {
            val existingAudio = audioClips.find { it.photoIndex == currentPhotoIndex }
            // With no live player, the stored clip for this photo is rebuilt. Its prepared
            // listener starts playback, so nothing else is resumed here.
            if (existingAudio != null && audioPlayer == null) {
                audioUri = existingAudio.audioUri
                prepareAudioPlayer(existingAudio)
                return
            } else if (existingAudio != null) {
                val vol = if (isAudioEnabled) 1f else 0f
                audioPlayer?.setVolume(vol, vol)
                if (isAudioEnabled) {
                    try {
                        if (audioPlayer?.isPlaying != true) audioPlayer?.start()
                    } catch (e: Exception) {
                        // Ignore
                    }
                }
            }
        } else {
            videoView?.start()
            if (audioUri != null) {
                // While separate audio is set, the video's own track is muted so only one sound is
                // heard.
                setVideoVolume(0f)
                audioPlayer?.let { player ->
                    try {
                        val wasPlaying = player.isPlaying
                        if (isAudioEnabled && !wasPlaying) player.start()
                    } catch (e: Exception) {
                        Log.e("VideoEditActivity", "Error resuming audio on cancel: ${e.message}")
                    }
                }
            } else {
                setVideoVolume(if (isAudioEnabled) 1f else 0f)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // A music pick in progress keeps playback running across pause and resume.
        if (!dragging) {
            videoView?.pause()
            audioPlayer?.pause()
        }
    }

    override fun onResume() {
        super.onResume()
        if (!dragging) {
            // The video is not auto-started while a seek position is pending.
            if (!hasSeekPosition) {
                videoView?.start()
            }
            audioPlayer?.let {
                if (audioUri != null && !it.isPlaying) it.start()
            }
        }
    }

    private var hasSeekPosition = false
    private var endSeconds: Double = 0.0
    private var textSizeSp = 24f
    internal val labels = mutableListOf<TextData>()

    private var activeLabel: TextView? = null
    private var deleteIcon: ImageView? = null

    private val labelRemovers = mutableMapOf<TextView, Runnable>()
    private val mainHandler = Handler(Looper.getMainLooper())

    private var mediaPlayer: MediaPlayer? = null

    private var isAudioEnabled = true

    private lateinit var intentLauncher: ActivityResultLauncher<Intent>

    inner class VideoGestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onScroll(
            e1: MotionEvent?,
            e2: MotionEvent,
            distanceX: Float,
            distanceY: Float
        ): Boolean {
            activeLabel?.let {
                // Scroll distances are the previous position minus the current one, so subtracting
                // them moves the label with the finger.
                it.x -= distanceX
                it.y -= distanceY
            }
            return true
        }

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            openNewTextEditor()
            return true
        }
    }

    inner class LabelScaleListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        private var initialTextSize = 24f
        private var initialWidth = 0
        private var initialHeight = 0

        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            val label = activeLabel ?: return false
            // TextView.textSize reports pixels while the float setter takes sp, so the pixel size
            // is divided by scaledDensity to start the gesture in the same unit it is written back
            // in.
            initialTextSize = label.textSize / resources.displayMetrics.scaledDensity
            initialWidth = label.width
            initialHeight = label.height
            hasPendingTouch = true
            return true
        }

        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val label = activeLabel ?: return false
            // Each scale event multiplies the size recorded at scale begin, then clamps to 12..72
            // sp. From 24 sp, a factor of 2.0 gives 48 sp, and a factor of 4.0 gives 96, which is
            // held at 72.
            val newTextSp = (initialTextSize * detector.scaleFactor).coerceIn(12f, 72f)
            label.textSize = newTextSp

            // Leaves 50 px of slack in the container but never drops below 200 px. A 1080 px
            // container gives 1030, and a container not yet laid out (width 0) gives 200.
            val maxWidth = (binding.labelsContainer.width - 50).coerceAtLeast(200)
            // Width is capped so long text wraps, and height is unbounded so the wrapped lines
            // decide it.
            label.measure(
                View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            )

            // Only the width is clamped; the height can keep growing as the text wraps into more
            // lines.
            val newWidth = (label.measuredWidth + label.paddingLeft + label.paddingRight + 20)
                .coerceAtMost(maxWidth)
            val newHeight = label.measuredHeight + label.paddingTop + label.paddingBottom + 20

            val centerX = label.x + initialWidth / 2f
            val centerY = label.y + initialHeight / 2f

            val lp = label.layoutParams as? FrameLayout.LayoutParams
            lp?.width = newWidth
            lp?.height = newHeight
            label.layoutParams = lp

            // Repositions around the computed centre so the label grows or shrinks about that
            // point instead of from its top-left corner.
            label.x = centerX - newWidth / 2f
            label.y = centerY - newHeight / 2f

            // Keep the stored text data in sync with the resized label
            val tag = label.tag as? Long
            // The tag must be the Long textId of a stored label. A missing tag or an unknown id
            // yields -1 and leaves the stored data untouched.
            val idx = tag?.let { id -> labels.indexOfFirst { it.textId == id } } ?: -1
            if (idx != -1) {
                labels[idx].fontSize = newTextSp
                labels[idx].xPosition = label.x
                labels[idx].yPosition = label.y
            }
            return true
        }

        override fun onScaleEnd(detector: ScaleGestureDetector) {
            hasPendingTouch = false
        }
    }
}
