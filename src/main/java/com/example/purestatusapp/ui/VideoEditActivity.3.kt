package com.example.purestatusapp.ui

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import com.example.purestatusapp.localehelper.LocaleAwareCompatActivity
import com.example.purestatusapp.utility.AppPreferences
import com.example.purestatusapp.utility.StatusCache
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import ui.binding.MainScreenBinding
import java.io.File
import app.music.SelectMusicDialog
import res.AlignIcons
import res.StringRes

class VideoEditActivity : LocaleAwareCompatActivity(),
    SelectMusicDialog.SelectionListener {
    inner class VideoGestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent): Boolean { openNewTextEditor(); return true; }
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            // Scroll deltas are the previous position minus the current one, so subtracting them
            // moves the label with the finger.
            activeLabel?.apply { x -= dx; y -= dy }; return true
        }
    }
    private var hasSeekPosition = false
    lateinit var binding: MainScreenBinding
    private var sourceUri: Uri? = null
    private var durationSeconds = 0.0
    private var videoView: VideoView? = null
    private var scaleGestureDetector: ScaleGestureDetector? = null
    private var activeLabelView: TextView? = null
    private var isEditing = false
    private var musicUris: List<Uri> = emptyList()
    private var photoBitmaps: List<Bitmap> = emptyList()
    private var currentPhotoIndex = 0
    private var endSeconds = 0.0
    private var audioEnabled = true
    private val commands30s = ArrayList<String>()
    private val paths = ArrayList<String>()
    private val durations = ArrayList<Long>()
    private val labels2 = ArrayList<String>()
    private val names = ArrayList<String>()
    private val durations60s = ArrayList<Long>()
    private var selectedFont = fontOptions[0]
    private val colorOptions = listOf(
        AlignIcons.first,
        AlignIcons.second,
        AlignIcons.third
    )
    private var currentAlignIndex = 0
    private val mainHandler = Handler(Looper.getMainLooper())
    private val labelRemovers = mutableMapOf<TextView, Runnable>()
    private var durationSeconds2 = 0.0
    private var endTime = 0.0
    private var musicPlayer: MediaPlayer? = null
    private var audioPlayer: MediaPlayer? = null
    private var audioPosition = 0.0
    private var lastPosition = 0.0
    private var mediaPlayer: MediaPlayer? = null
    private var hideHandler: Handler? = null
    private var hideRunnable: Runnable? = null
    private var textStyleEnabled = false
    private var fadeAnimator: ValueAnimator? = null
    private var deleteIcon: ImageView? = null
    private var currentStyleIndex = 0
    private var savedText = ""
    private var flipped = false
    private var labelView: TextView? = null
    /**
     * Registered while the activity is constructed, since registerForActivityResult must be called
     * before the activity is started.
     */
    private val intentLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { onTrimResult(it) }
    private var interstitialAd: InterstitialAd? = null
    companion object
    private fun showFadingLabel(view: TextView, durationMs: Long = 2000) {
        // A pending hide is cancelled, so a repeated call restarts the countdown instead of hiding
        // early.
        labelRemovers[view]?.let { mainHandler.removeCallbacks(it) }
        // Fades in only when the label is not already fully shown, so repeated calls do not
        // flicker.
        if (view.visibility != View.VISIBLE || view.alpha < 1f) {
            view.alpha = 0f
            view.visibility = View.VISIBLE
            view.animate().alpha(1f).setDuration(180).start()
        }
        val r = Runnable {
            hideLabel(view)
        }
        labelRemovers[view] = r
        mainHandler.postDelayed(r, durationMs)
    }
    /**
     * Ad-free users skip loading; a failed load clears any earlier ad.
     */
    private fun loadInterstitialAd() { if(AppPreferences.isAdFree(this)) return; InterstitialAd.load(this,getString(StringRes.interstitialAdUnitId),AdRequest.Builder().build(),object:
        InterstitialAdLoadCallback(){ override fun onAdLoaded(ad:InterstitialAd){ interstitialAd =ad; setAdCallback(ad) }; override fun onAdFailedToLoad(error:LoadAdError){ interstitialAd =null}})  }
    private fun loadPhotoBitmaps() {
        binding.loadingView.visibility = View.VISIBLE
        // Unreadable or undecodable images are dropped; if none remain, the screen closes with an
        // error.
        val bitmaps = musicUris.mapNotNull { uri ->
            try {
                // Content URIs are read through the resolver; file URIs and scheme-less ones are
                // decoded from their path.
                if (uri.scheme != null && uri.scheme != "file") {
                    contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
                } else {
                    uri.path?.let { BitmapFactory.decodeFile(it) }
                }
            } catch (e: Exception) {
                Log.e("VideoEditActivity", "Error loading photo: ${e.message}")
                null
            }
        }
        photoBitmaps = bitmaps
        if (photoBitmaps.isNotEmpty()) {
            // Photo mode hides trimming and sound controls and offers music instead.
            binding.trimBtnView.visibility = View.GONE
            binding.soundBtnView.visibility = View.GONE
            binding.musicBtnView.visibility = View.VISIBLE
            binding.loadingView.visibility = View.GONE
            setUpPhotoEditor()
        } else {
            showErrorAndFinish("No photos found")
        }
    }
    private fun hideLabel(label: TextView) {
        label.animate().alpha(0f).setDuration(350).withEndAction {
            hideLabelView(label)
        }.start()
        // The entry is dropped as soon as the fade starts, not when it ends 350 ms later.
        labelRemovers.remove(label)
    }
    private fun hideLabelView(label: TextView) {
        label.visibility = View.GONE
    }
    private fun loadPhotosFromIntent(intent: Intent) {
        val photoPaths = intent.getStringArrayListExtra("photoUris")
        musicUris = photoPaths?.map { path ->
            if (path.startsWith("content://") || path.startsWith("file://")) {
                Uri.parse(path)
            } else {
                Uri.fromFile(File(path))
            }
        } ?: emptyList()
        if (musicUris.isEmpty()) {
            showErrorAndFinish("No photos found")
            return
        }
        loadPhotoBitmaps()
    }
    private fun loadVideoFromIntent(intent: Intent) {
        val path = intent.getStringExtra("path")
        if (path.isNullOrEmpty()) {
            showErrorAndFinish("No video found")
            return
        }
        try {
            sourceUri = Uri.parse(path)
            durationSeconds = getBundleDouble(intent.extras, "videoDuration")
            if (durationSeconds == 0.0) {
                // A stored videoDuration is in milliseconds and becomes seconds (15000 gives
                // 15.0); 0.0 means it was absent, so the length is read from the file instead.
                durationSeconds = getVideoDuration(sourceUri!!)
            } else {
                durationSeconds /= 1000.0
            }
            // The clip starts untrimmed: start 0 and end equal to the full length.
            endSeconds = durationSeconds
            durationSeconds2 = 0.0
            endTime = endSeconds
            setupVideoPreview()
        } catch (e: Exception) {
            Log.e("VideoEditActivity", "Error loading video: ${e.message}")
            showErrorAndFinish("Error loading video")
        }
    }
    private fun openTrimmer() {
        val intent = Intent(this, ActVideoTrimmer::class.java)
        sourceUri?.path?.let { path ->
            intent.putExtra("trim_video_uri", path)
            // The trimmer exchanges times in milliseconds, so the second values are scaled up (2.5
            // s start sends 2500).
            intent.putExtra("lastMinValue", (durationSeconds2 * 1000).toLong())
            intent.putExtra("lastMaxValue", (endTime * 1000).toLong())
            intent.putExtra("start_crop", (durationSeconds2 * 1000).toLong())
            // end_crop is how much is cut off the end: a 30 s clip ending at 25 s sends 5000.
            intent.putExtra("end_crop", ((endSeconds - endTime) * 1000).toLong())
            intent.putExtra("interAdId", getString(StringRes.interstitialAdUnitId))
            intentLauncher.launch(intent)
        }
    }
    // VideoView keeps its MediaPlayer private, so it is reached by reflection.
    private fun setMuted(mute: Boolean) {
        try {
            val field = VideoView::class.java.getDeclaredField("mMediaPlayer")
            field.isAccessible = true
            (field.get(videoView) as? MediaPlayer)?.setVolume(
                if (mute) 0f else if (audioEnabled) 1f else 0f,
                if (mute) 0f else if (audioEnabled) 1f else 0f
            )
        } catch (e: Exception) {
            Log.e("VideoEditActivity", "Error muting video: ${e.message}")
        }
    }
    private fun animateOverlay(show: Boolean) {
        fadeAnimator?.cancel()
        deleteIcon?.let { icon ->
            if (icon.parent == null) return
            // Hiding starts from the current scale, so interrupting a show midway does not jump;
            // showing always starts from 0.
            val start = if (show) 0f else icon.scaleX
            fadeAnimator = ValueAnimator.ofFloat(start, if (show) 1f else 0f ).apply {
                duration = 200
                addUpdateListener { applyOverlayAnimation(it) }
                start()
            }
        }
    }
    private fun applyOverlayAnimation(animator: ValueAnimator) {
        deleteIcon?.let { icon ->
            if (icon.parent == null) return@let
            // One animated value drives both scale axes and alpha together.
            icon.scaleX = animator.animatedValue as Float
            icon.scaleY = animator.animatedValue as Float
            icon.alpha = animator.animatedValue as Float
        }
    }
    private fun openCompressor() {
        StatusCache.setPaths(commands30s)
        StatusCache.setNames(paths)
        StatusCache.setTimestamps(durations)
        StatusCache.setUris(labels2)
        StatusCache.setLabels(names)
        StatusCache.setLengths(durations60s)

        // Determine tags from either musicUris or sourceUri
        StatusCache.setTags(
            ArrayList(
                if (musicUris.isNotEmpty()) {
                    // Each photo URI must have a path, or this throws.
                    musicUris.map { uri ->
                        uri.path!!  // Convert URI to path string
                    }
                } else {
                    listOf(sourceUri?.path!!)  // Convert single URI to path string
                }
            )
        )

        val compressIntent = Intent(this, CompressActivity::class.java).apply {
            // paths must hold at least one entry before this runs.
            putExtra("path", paths[0])
            putExtra("sourcePath", if (musicUris.isNotEmpty())
                musicUris[0].path
            else
                sourceUri?.path)
            putExtra("isFromPhoto", musicUris.isNotEmpty())
            // Milliseconds: photo mode sends durationSeconds; video sends the trimmed span, e.g.
            // 2.5 s to 12.5 s gives 10000.
            putExtra("videoDuration", ((if (musicUris.isNotEmpty()) durationSeconds else (endTime - durationSeconds2)) * 1000).toLong())
        }

        startActivity(compressIntent)
    }
    private fun cycleFilter() {
        // Wraps around: with three options, index 2 moves to 0.
        currentAlignIndex = (currentAlignIndex + 1) % colorOptions.size
        binding.favoriteButton.setImageResource(colorOptions[currentAlignIndex])
        applyAlignment()
        // The overlay text is refreshed only when a label exists and no edit is in progress.
        if (activeLabelView != null && !isEditing) {
            updateOverlayText(binding.searchInput.text.toString())
        }
    }
    // Polls playback and jumps back to the trim start once the trim end is reached.
    private fun startPlaybackLoop() {
        // Any earlier loop is removed first, so only one polling runnable is ever queued.
        hideRunnable?.let { hideHandler?.removeCallbacks(it) }
        if (hideHandler == null) {
            hideHandler = Handler(Looper.getMainLooper())
        }
        hideRunnable = object : Runnable {
            private var isSeeking = false
            override fun run() {
                videoView?.let { view ->
                    if (view.isPlaying && !isSeeking) {
                        val position = view.currentPosition / 1000.0
                        // An endTime of 0 or less sets no end bound, so playback is not sent back
                        // to the start.
                        if (endTime > 0 && position >= endTime) {
                            // The seek is guarded until the 300 ms reset runs, so one crossing of
                            // the end does not trigger several seeks.
                            isSeeking = true
                            val seekTimeMs = (durationSeconds2 * 1000).toLong()
                            // SEEK_CLOSEST needs API 26; older versions fall back to
                            // VideoView.seekTo.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                mediaPlayer?.seekTo(seekTimeMs, MediaPlayer.SEEK_CLOSEST)
                            } else {
                                view.seekTo(seekTimeMs.toInt())
                            }
                            audioPlayer?.let { player ->
                                try {
                                    // MediaPlayer.seekTo takes whole milliseconds, so the fraction
                                    // of audioPosition is dropped.
                                    player.seekTo(audioPosition.toInt())
                                } catch (e: Exception) {
                                    Log.e("VideoEditActivity", "Error restarting audio: ${e.message}")
                                }
                            }
                            hideHandler?.postDelayed( {
                                isSeeking = false
                            }, 300)
                        }
                    }
                    // Polls every 100 ms, or every 300 ms while a seek settles.
                    if (!isSeeking) {
                            hideHandler?.postDelayed(this, 100)
                    } else {
                    hideHandler?.postDelayed(this, 300)
                    }
                }
            }
        }
        hideHandler?.post(hideRunnable!!)
    }
    private fun toggleTextStyle() {
        textStyleEnabled = !textStyleEnabled
        applyTextStyle()
    }
    private fun onTrimResult(result: ActivityResult) {
        if (result.resultCode == RESULT_OK) {
            result.data?.let { data ->
                val lastMin = data.getLongExtra("lastMinValue", 0)
                // With no lastMaxValue the end defaults to the full length, so the whole clip
                // stays selected.
                val lastMax = data.getLongExtra("lastMaxValue", (endSeconds * 1000).toLong())
                durationSeconds2 = lastMin / 1000.0
                endTime = lastMax / 1000.0
                Log.d("VideoEditActivity", "Trim result: start=$durationSeconds2 end=$endTime total=$endSeconds")
                // The old loop is stopped before reloading, so it never seeks against the previous
                // trim range.
                hideRunnable?.let { hideHandler?.removeCallbacks(it) }
                hasSeekPosition = true
                binding.loadingView.visibility = View.VISIBLE
                videoView?.setVideoURI(sourceUri)
            }
        }
    }
    private fun enterEditMode() {
        // activeLabelView and isEditing are captured before closeTextEditor runs.
        labelView = activeLabelView
        flipped = isEditing
        savedText = closeTextEditor()
        videoView?.pause()
        binding.editBtnsStackView.visibility = View.GONE
        binding.nextBtnView.visibility = View.GONE
        binding.textEditBtnsStackView.visibility = View.GONE
        binding.fontRecyclerView.visibility = View.GONE
        when {
            // Video mode shows a thumbnail; photo mode shows the bitmap currently displayed.
            musicUris.isEmpty() && videoView != null -> showVideoThumbnail()
            musicUris.isNotEmpty() -> {
                binding.videoImg.setImageBitmap(
                    photoBitmaps[currentPhotoIndex]
                )
                binding.videoImg.visibility = View.VISIBLE
            }
        }
        binding.colorPickerView.visibility = View.VISIBLE
        binding.colorPickerView.bringToFront()
        // Centering is posted so it runs after layout, when the picker has a size.
        binding.colorPickerView.post {
            centerColorPicker()
        }
        setupColorPicker()
    }
}
