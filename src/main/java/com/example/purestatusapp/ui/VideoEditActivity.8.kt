package com.example.purestatusapp.ui

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Typeface
import android.media.MediaPlayer
import android.net.Uri
import android.util.Log
import android.view.GestureDetector
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast
import android.widget.VideoView
import app.editor.AudioData
import app.editor.Font
import app.editor.TextData
import app.music.SelectMusicDialog
import com.arthenica.ffmpegkit.FFmpegKitConfig
import com.example.purestatusapp.localehelper.LocaleAwareCompatActivity
import com.example.purestatusapp.utility.AppPreferences
import com.example.purestatusapp.utility.Globals
import java.io.File
import java.io.FileOutputStream
import kotlin.math.max
import res.ResIds
import res.StringRes
import ui.binding.MainScreenBinding

class VideoEditActivity : LocaleAwareCompatActivity(), SelectMusicDialog.SelectionListener {

    private lateinit var binding: MainScreenBinding

    private var sourceUri: Uri? = null

    private var videoView: VideoView? = null

    private var gestureDetector: GestureDetector? = null

    private var mediaPlayer: MediaPlayer? = null

    private var currentPhotoIndex = 0
    private var musicUris: List<Uri> = emptyList()

    private var audioPosition = 0.0 // milliseconds
    private var lastPosition = 0.0  // milliseconds

    private var durationSeconds2 = 0.0
    private var endTime = 0.0

    private var isBusy = false
    private var isDirty = false

    private var deleteIcon: ImageView? = null

    private var audioUri: Uri? = null

    private var pendingUri: Uri? = null

    val labels: MutableList<TextData> = ArrayList()
    private val audioClips: MutableList<AudioData> = ArrayList()
    private val compressedUris: MutableList<Uri> = ArrayList()

    /**
     * Defaults to the first font option.
     */
    private var selectedFont: Font = fontOptions[0]

    private val typefaceCache: MutableMap<String, Typeface> = LinkedHashMap()

    private val themeResIds: List<Int> = listOf(ResIds.primary, ResIds.secondary, ResIds.tertiary)
    private val accentResIds: List<Int> = listOf(ResIds.accent, ResIds.accent, ResIds.accent_variant)

    private var audioEnabled = true

    // Commands, output paths and durations for the 30s outputs and for the 60s outputs
    private val compressionCommands: ArrayList<String> = arrayListOf()
    private val paths: ArrayList<String> = arrayListOf()
    private val durations: ArrayList<Long> = arrayListOf()
    private val labels2: ArrayList<String> = arrayListOf()
    private val names: ArrayList<String> = arrayListOf()
    private val durations60s: ArrayList<Long> = arrayListOf()

    private fun startCompression() {
        val isFeatureReady = AppPreferences.isFeatureAvailable(this) || AppPreferences.isFeatureEnabled(this)
        val shConf = Globals.getAssetsDir(this) + getString(StringRes.overlay_file_name)
        val shFile = File(shConf)
        val out = Globals.getDataDir(this)
        File(out).mkdirs()
        val cores = Runtime.getRuntime().availableProcessors()
        // Encoder threads are capped at 4 whatever the core count.
        val threads = cores.coerceAtMost(4)
        // Output profiles; only the first one is used below
        val qualityProfiles = listOf(
            Pair(1080, 22),
            Pair(720, 22),
            Pair(540, 22)
        )
        // mkdirs already ran above, so the exists branch is the usual one.
        val outputDir = File(out)
        if (!outputDir.exists()) {
            val created = outputDir.mkdirs()
            Log.d("TAG_COMPRESS", "Output dir did NOT exist. Created: $created, path: ${outputDir.path}")
        } else {
            Log.d("TAG_COMPRESS", "Output dir exists: ${outputDir.exists()}, path: ${outputDir.path}")
        }

        if (musicUris.isNotEmpty()) {
            musicUris.forEachIndexed { index, uri ->
                val startTime = audioClips.find { it.photoIndex == index }
                val hasLabels = labels.any { it.photoIndex == index }
                val hasCustomDuration = startTime != null
                // Clip length is the picked music span clamped to 1..30 s, else 5 s. Example:
                // 2000..40000 ms gives 38 s, clamped to 30.0.
                val endTimeSeconds = if (hasCustomDuration) {
                    ((startTime!!.audioEndTime - startTime.audioStartTime) / 1000.0).coerceIn(1.0, 30.0)
                } else {
                    5.0
                }
                // The index keeps names distinct when several loop passes land in the same
                // millisecond.
                val cmd = "photo_video_${System.currentTimeMillis()}_$index.mp4"
                val trgFile = File(out, cmd)
                var finalInput: String? = null

                if (hasLabels) {
                    // The snapshot needs this photo's labels on screen; swap them in if another photo is showing
                    val screenPhotoIdx = currentPhotoIndex
                    if (screenPhotoIdx != index) {
                        binding.overlayFrame.removeAllViews()
                        labels.filter { it.photoIndex == index }.forEach { label ->
                            if (label.isLocation) addTextOverlay(label) else addTextLabel(label)
                        }
                        // Forces a measure and layout at the current size so the snapshot sees the
                        // new views without waiting for a layout pass.
                        binding.overlayFrame.measure(
                            View.MeasureSpec.makeMeasureSpec(binding.overlayFrame.width, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(binding.overlayFrame.height, View.MeasureSpec.EXACTLY)
                        )
                        binding.overlayFrame.layout(
                            binding.overlayFrame.left, binding.overlayFrame.top,
                            binding.overlayFrame.right, binding.overlayFrame.bottom
                        )
                    }
                    // A null snapshot falls through to the original photo path below.
                    finalInput = captureCompositePhotoWithText(index)?.absolutePath
                    // Put back the labels of the photo that is actually showing
                    if (screenPhotoIdx != index) {
                        binding.overlayFrame.removeAllViews()
                        // Called again because removeAllViews cleared everything in the frame.
                        setUpDeleteIcon()
                        labels.filter { it.photoIndex == screenPhotoIdx }.forEach { label ->
                            if (label.isLocation) addTextOverlay(label) else addTextLabel(label)
                        }
                        binding.overlayFrame.measure(
                            View.MeasureSpec.makeMeasureSpec(binding.overlayFrame.width, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(binding.overlayFrame.height, View.MeasureSpec.EXACTLY)
                        )
                        binding.overlayFrame.layout(
                            binding.overlayFrame.left, binding.overlayFrame.top,
                            binding.overlayFrame.right, binding.overlayFrame.bottom
                        )
                    }
                }
                // Fall back to the original photo when no snapshot was taken
                val input = finalInput ?: uri.path ?: return@forEachIndexed

                // Rotation is read per photo so each command can apply its own transpose.
                val (needsRot, rotation) = readPhotoTranspose(uri)
                // Only clips with their own audioUri get an FFmpegKit SAF read parameter.
                // Otherwise null is passed.
                val safParamForRead = startTime?.audioUri?.let { FFmpegKitConfig.getSafParameterForRead(this, it) }
                // The music bounds are not clamped, so with 2000..40000 ms the music runs
                // 2.0..40.0 s while the clip is 30 s.
                val effectiveStart = if (hasCustomDuration) startTime!!.audioStartTime / 1000.0 else 0.0
                val effectiveEnd = if (hasCustomDuration) startTime!!.audioEndTime / 1000.0 else endTimeSeconds
                val cmdStr = buildEncodeCommand(
                    input, if (!isFeatureReady) shFile.path else null, safParamForRead, endTimeSeconds,
                    effectiveStart, effectiveEnd,
                    qualityProfiles[0].first, qualityProfiles[0].second, 7600,
                    threads, audioEnabled,
                    hasCustomDuration, isFeatureReady,
                    needsRot, rotation, trgFile.path
                )
                // Photo mode adds each command to both the 30s and 60s lists, so both hold the
                // same entries. Every list in a set gets one entry per command, keeping them
                // index-aligned.
                compressionCommands.add(cmdStr)
                paths.add(trgFile.path)
                // Built from the clamped length, for example 5.0 s gives 5000 ms.
                val durationMs = (endTimeSeconds * 1000).toLong()
                durations.add(durationMs)
                labels2.add(cmdStr)
                names.add(trgFile.path)
                durations60s.add(durationMs)
            }
        } else {
            // With no source there are no commands to build, so every list stays empty.
            val inputUri = sourceUri ?: return
            val labelOverlayFile = captureLabelsOverlay()
            // Labels count only if the overlay capture actually produced a file.
            val hasLabels = labels.isNotEmpty() && labelOverlayFile != null
            val audioMix = audioUri != null

            val ranges30 = splitRanges(durationSeconds2, endTime, 30.0)
            val ranges60 = splitRanges(durationSeconds2, endTime, 60.0)
            ranges30.forEachIndexed { index, (start, end) ->
                val outFile = "video_${System.currentTimeMillis()}_30s_$index.mp4"
                val trgVideo = File(out, outFile)
                val duration = end - start
                val startSeconds = audioPosition / 1000.0  // Convert ms to seconds
                val endSeconds = lastPosition / 1000.0     // Convert ms to seconds
                // Floor of 0.1 s keeps the modulo below from dividing by zero or a negative span
                // when lastPosition is not after audioPosition.
                val musicDurationSeconds = max(0.1, endSeconds - startSeconds)
                // Time since the trim start, wrapped to the music span. Example: range start 45 s,
                // durationSeconds2 15 s, music 10 s to 22 s gives 30 % 12 = 6.0.
                val modFloat = (start - durationSeconds2) % musicDurationSeconds
                val inputVideo = inputUri.path
                if (inputVideo != null) {
                    val cmd = buildTrimCommand(
                        inputVideo, labelOverlayFile?.path, if (!isFeatureReady) shFile.path else null,
                        audioUri?.let { FFmpegKitConfig.getSafParameterForRead(this, it) },
                        start, end, startSeconds, endSeconds, modFloat,
                        qualityProfiles[0].first, qualityProfiles[0].second, 7600, threads, audioEnabled, audioMix,
                        hasLabels, isFeatureReady, trgVideo.path
                    )
                    // Video mode sends 30 s ranges here and 60 s ranges to
                    // labels2/names/durations60s. The three adds stay together so the indices line
                    // up.
                    compressionCommands.add(cmd)
                    paths.add(trgVideo.path)
                    durations.add((duration * 1000).toLong())
                }
            }
            ranges60.forEachIndexed { index, (start, end) ->
                val outFile = "video_${System.currentTimeMillis()}_60s_$index.mp4"
                val trgVideo = File(out, outFile)
                val duration = end - start
                val startSeconds = audioPosition / 1000.0  // Convert ms to seconds
                val endSeconds = lastPosition / 1000.0     // Convert ms to seconds
                val musicDurationSeconds = max(0.1, endSeconds - startSeconds)
                val modFloat = (start - durationSeconds2) % musicDurationSeconds
                val inputVideo = inputUri.path
                if (inputVideo != null) {
                    val cmd = buildTrimCommand(
                        inputVideo, labelOverlayFile?.path, if (!isFeatureReady) shFile.path else null,
                        audioUri?.let { FFmpegKitConfig.getSafParameterForRead(this, it) },
                        start, end, startSeconds, endSeconds, modFloat,
                        qualityProfiles[0].first, qualityProfiles[0].second, 7600, threads, audioEnabled, audioMix,
                        hasLabels, isFeatureReady, trgVideo.path
                    )
                    labels2.add(cmd)
                    names.add(trgVideo.path)
                    durations60s.add((duration * 1000).toLong())
                }
            }
        }


    }

    private fun retryLoad(activity: VideoEditActivity) {
        activity.scheduleLabelHide()
    }

    /**
     * Cuts start..end into back-to-back chunks of at most `seconds`; the last may be shorter.
     * Example: 0..75 with 30 gives (0,30), (30,60), (60,75). Returns an empty list when start >=
     * end. `seconds` must be positive for the loop to advance.
     */
    private fun splitRanges(start: Double, end: Double, seconds: Double): List<Pair<Double, Double>> {
        val ranges = mutableListOf<Pair<Double, Double>>()
        var s = start
        while (s < end) {
            val e = minOf(s + seconds, end)
            ranges.add(Pair(s, e))
            s = e
        }
        return ranges
    }

    private fun saveBitmapToCache(bitmap: Bitmap, name: String) {
        try {
            // Picture and video outputs go to separate cache folders.
            val cachePicDir = File(cacheDir, if (musicUris.isNotEmpty()) "Compress_Picture" else "Compress_Video")
            cachePicDir.mkdirs()
            val file = File(cachePicDir, name)
            // `use` closes the stream even when compress throws. Errors are only logged, so on
            // failure no Uri is recorded.
            FileOutputStream(file).use { out ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            }
            // Photo mode collects every file, while video mode keeps only the latest one.
            if (musicUris.isNotEmpty()) {
                compressedUris.add(Uri.fromFile(file))
            } else {
                pendingUri = Uri.fromFile(file)
            }
        } catch (e: Exception) {
            Log.e("VideoEditActivity", "Error saving bitmap: ${e.message}")
        }
    }



    /**
     * The touch listener is set without a performClick override.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun setupVideoPreview() {
        binding.photoImgView.visibility = View.GONE
        binding.editPhotoListRecyclerView.visibility = View.GONE
        sourceUri?.let { uri ->
            try {
                // Cleared first so a second call does not stack another player.
                binding.adContainer.removeAllViews()
                videoView = VideoView(this).apply {
                    layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                    )
                    setVideoURI(uri)
                    setOnPreparedListener { mp ->
                        onVideoPrepared(this@VideoEditActivity, this, mp)
                    }
                    setOnErrorListener { mp, what, extra ->
                        onVideoError(this@VideoEditActivity, mp, what, extra)
                    }
                }
                binding.adContainer.addView(videoView)

                // Transparent overlay that receives taps and touches over the video
                val touchOverlay = View(this).apply {
                    layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                    )
                    setOnClickListener { v -> onSaveButtonClick(this@VideoEditActivity, v) }
                    setOnTouchListener { v, event -> onVideoTouch(this@VideoEditActivity, v, event) }
                }
                // Added after the VideoView so it sits on top and receives touches first.
                binding.adContainer.addView(touchOverlay)
            } catch (e: Exception) {
                Log.e("VideoEditActivity", "Error setting up video: ${e.message}")
                binding.loadingView.visibility = View.GONE
                Toast.makeText(this, getString(StringRes.video_load_error), Toast.LENGTH_SHORT).show()
                finish()
            }
        } ?: run {
            binding.loadingView.visibility = View.GONE
            showErrorAndFinish("No video found")
        }
    }

}
