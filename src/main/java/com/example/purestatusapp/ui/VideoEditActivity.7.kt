package com.example.purestatusapp.ui

import android.graphics.Color
import android.graphics.Typeface
import android.media.MediaPlayer
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import app.editor.Font
import app.music.SelectMusicDialog
import com.example.purestatusapp.localehelper.LocaleAwareCompatActivity
import com.example.purestatusapp.utility.AppPreferences
import ui.binding.MainScreenBinding
import java.util.Date

// This file shows one section of the VideoEditActivity class: its gesture handling for
// labels, the FFmpeg command builders, and the setup of the editor views.
// Members used here but declared elsewhere in the class:
//   private var activeLabel: TextView?
//   private val fontOptions: List<Font>
//   private fun setupClickListeners()
//   private fun openNewTextEditor()
//   private fun showMusicDialog()
//   private fun openTrimmer()
//   private fun openCompressor()
//   private fun setUpDeleteIcon()
//   private fun initLabelEditor()
//   private fun retryLoad(activity: VideoEditActivity)
//   private fun setRoundedCorners(view: View, radius: Float)
//   private fun setStrokeStyle(view: View, width: Int, color: Int)
//   inner class LabelScaleListener : ScaleGestureDetector.SimpleOnScaleGestureListener()
class VideoEditActivity : LocaleAwareCompatActivity(), SelectMusicDialog.SelectionListener {

    // ======================== Globals =========================
    lateinit var binding: MainScreenBinding  // ViewBinding for activity layout
    private var gestureDetector: GestureDetector? = null
    private var scaleGestureDetector: ScaleGestureDetector? = null
    private var mediaPlayer: MediaPlayer? = null
    private var musicPlayer: MediaPlayer? = null
    private val typefaceCache = mutableMapOf<String, Typeface>()

    private var mode = ""
    private var isUnderline = false
    private var alignIndex = 0
    private var fontStyle = 3
    private var endTime = 0.0
    private var selectedFont: Font = fontOptions[0]

    private var audioPosition = 0.0


    // Gesture listener to handle movement and tapping of the active label
    inner class VideoGestureListener : GestureDetector.SimpleOnGestureListener() {

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            activeLabel?.apply {
                x -= dx
                y -= dy
            }
            return true
        }

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            openNewTextEditor()
            return true
        }
    }


    // ========================== FFmpeg Command Builders ============================

    /** Builds the FFmpeg command for encoding the image into a video, with optional music, watermark and rotation. */
    private fun buildEncodeCommand(
        imagePath: String,
        logoPath: String?,
        musicPath: String?,
        duration: Double,
        audioStart: Double,
        audioEnd: Double,
        videoWidth: Int,
        crf: Int,
        bufSize: Int,
        threads: Int,
        hasAudio: Boolean,
        hasMusic: Boolean,
        noWatermark: Boolean,
        isRotated: Boolean,
        orientation: Int,
        outputPath: String
    ): String {
        val encodeParams =
            "-c:v libx264 -pix_fmt yuv420p -crf $crf -maxrate 3800k -bufsize ${bufSize}k " +
                    "-r 29.97 -ar 44100 -b:a 128k -threads $threads"

        val inputImage = quotePath(imagePath)
        val logoInput = if (logoPath != null) " -i ${quotePath(logoPath)}" else ""
        // SAF paths are passed unquoted
        val audioInput = if (musicPath != null) {
            if (musicPath.startsWith("saf:")) " -i $musicPath" else " -i ${quotePath(musicPath)}"
        } else ""
        val audioStartTime = if (musicPath != null) " -ss $audioStart -to $audioEnd" else ""
        val rotateFilter = "[0:v]transpose=$orientation,format=yuv420p,scale=$videoWidth:trunc(ow/a/2)*2"

        return when {
            noWatermark && isRotated && hasMusic && hasAudio -> {
                "-loop 1 -i $inputImage$audioStartTime$audioInput -filter_complex \"${rotateFilter}[fv]\" " +
                        "-map \"[fv]\":v -map 1:a $encodeParams -t $duration -movflags +faststart -f mp4 -y $outputPath"
            }

            noWatermark && isRotated && !hasMusic -> {
                "-loop 1 -i $inputImage -filter_complex \"$rotateFilter\" -c:v libx264 -t $duration " +
                        "-pix_fmt yuv420p -movflags +faststart -f mp4 -y $outputPath"
            }

            !noWatermark && isRotated && hasMusic && hasAudio -> {
                "-loop 1 -i $inputImage$logoInput$audioStartTime$audioInput -filter_complex \"" +
                        "[0:v]transpose=$orientation,scale=$videoWidth:trunc(ow/a/2)*2,format=yuv420p[scaled];" +
                        "[1:v]scale=$videoWidth*0.3:-2[logo];" +
                        "[scaled][logo]overlay=W-w-30:H-h-30[fv]\" -map \"[fv]\":v -map 2:a " +
                        "$encodeParams -t $duration -movflags +faststart -f mp4 -y $outputPath"
            }

            !noWatermark && isRotated && !hasMusic -> {
                "-loop 1 -i $inputImage$logoInput -filter_complex \"" +
                        "[0:v]transpose=$orientation,scale=$videoWidth:trunc(ow/a/2)*2,format=yuv420p[base_video];" +
                        "[1:v]scale=$videoWidth*0.3:-2[logo];" +
                        "[base_video][logo]overlay=W-w-30:H-h-30\" -c:v libx264 -t $duration " +
                        "-pix_fmt yuv420p -movflags +faststart -f mp4 -y $outputPath"
            }

            noWatermark && !isRotated && hasMusic && hasAudio -> {
                "-loop 1 -i $inputImage$audioStartTime$audioInput -filter_complex \"[0]scale=$videoWidth" +
                        ":trunc(ow/a/2)*2[fv]\" -map \"[fv]\":v -map 1:a $encodeParams -t $duration " +
                        "-movflags +faststart -f mp4 -y $outputPath"
            }

            noWatermark && !isRotated && !hasMusic -> {
                "-loop 1 -i $inputImage -filter_complex \"[0]scale=$videoWidth:trunc(ow/a/2)*2\" -c:v libx264 " +
                        "-t $duration -pix_fmt yuv420p -movflags +faststart -f mp4 -y $outputPath"
            }

            !noWatermark && !isRotated && hasMusic && hasAudio -> {
                "-loop 1 -framerate 30 -i $inputImage$logoInput$audioStartTime$audioInput -filter_complex \"" +
                        "[0:v]scale=$videoWidth:trunc(ow/a/2)*2[base_video];" +
                        "[1:v]scale=$videoWidth*0.3:-2[logo];" +
                        "[base_video][logo]overlay=W-w-30:H-h-30[fv]\" -map \"[fv]\":v -map 2:a " +
                        "$encodeParams -t $duration -movflags +faststart -f mp4 -y $outputPath"
            }

            else -> {
                "-loop 1 -framerate 30 -i $inputImage$logoInput -filter_complex \"" +
                        "[0:v]scale=$videoWidth:trunc(ow/a/2)*2[base_video];" +
                        "[1:v]scale=$videoWidth*0.3:-2[logo];" +
                        "[base_video][logo]overlay=W-w-30:H-h-30\" -c:v libx264 -t $duration " +
                        "-pix_fmt yuv420p -movflags +faststart -f mp4 -y $outputPath"
            }
        }
    }


    /** Wraps a path in single quotes, keeping any single quote inside it as a literal character. */
    private fun quotePath(path: String): String =
        "'" + path.replace("'", "'\"'\"'") + "'"

    private fun applyToolFromSelection() {
        when (mode) {
            "compress" -> openCompressor()
            "trim" -> openTrimmer()
            "music" -> showMusicDialog()
        }
        AppPreferences.setLastToolUsedTime(this, Date().time)
    }

    private fun setupEditorViews() {
        // Apply rounded corners to selected views
        setRoundedCorners(binding.textOrColorBtn, 15f)
        setRoundedCorners(binding.photoImgView, 15f)
        setRoundedCorners(binding.colorPickerBtn, 15f)
        setRoundedCorners(binding.colorPickerView, 15f)

        // Set border styles
        setStrokeStyle(binding.textOrColorBtn, 2, Color.WHITE)
        setStrokeStyle(binding.colorPickerView, 2, Color.WHITE)


        // Show the edit buttons
        binding.editBtnsStackView.visibility = View.VISIBLE

        // Hide unnecessary views
        binding.blackView.visibility = View.GONE
        binding.doneBtn.visibility = View.GONE
        binding.textViewGetText.visibility = View.GONE
        binding.fontRecyclerView.visibility = View.GONE
        binding.textEditBtnsStackView.visibility = View.GONE
        binding.colorPickerBtn.visibility = View.GONE
        binding.videoImg.visibility = View.GONE
        binding.colorPickerView.visibility = View.GONE

        // Show loading UI
        binding.loadingView.visibility = View.VISIBLE

        // Hide text formatting and options bar
        binding.textFormatContainer.visibility = View.GONE
        binding.optionsBottomBar.visibility = View.GONE


        // Initialize tools
        initLabelEditor()

        // Initialize gesture detectors
        gestureDetector = GestureDetector(this, VideoGestureListener())
        scaleGestureDetector = ScaleGestureDetector(this, LabelScaleListener())

        setupClickListeners()

        setUpDeleteIcon()


        // Run after layout
        binding.root.post {
            retryLoad(this)
        }
    }


    /** Builds the FFmpeg command for trimming a video, with optional overlay image, watermark and music. */
    private fun buildTrimCommand(
        inputPath: String,
        overlayImage: String?,
        overlayLogo: String?,
        musicPath: String?,
        startTime: Double,
        endTime: Double,
        audioStart: Double,
        audioEnd: Double,
        audioOffset: Double,
        videoWidth: Int,
        crf: Int,
        bufSize: Int,
        threads: Int,
        hasAudio: Boolean,
        hasMusic: Boolean,
        hasImage: Boolean,
        noWatermark: Boolean,
        outputPath: String
    ): String {
        val duration = endTime - startTime
        val encodeParams =
            "-c:v libx264 -pix_fmt yuv420p -crf $crf -maxrate 3800k -bufsize ${bufSize}k " +
                    "-r 29.97 -ar 44100 -b:a 128k -threads $threads"

        val videoStart = "-ss $startTime -to $endTime -i ${quotePath(inputPath)}"
        val logoInput = if (overlayLogo != null) " -i ${quotePath(overlayLogo)}" else ""
        val imageInput = if (overlayImage != null) " -i ${quotePath(overlayImage)}" else ""
        // SAF paths are passed unquoted
        val audioInput = if (musicPath != null) {
            if (musicPath.startsWith("saf:")) " -i $musicPath" else " -i ${quotePath(musicPath)}"
        } else ""
        val audioStartTime = if (musicPath != null) " -ss $audioStart -to $audioEnd" else ""

        val audioFilter = "asetpts=PTS-STARTPTS,aresample=44100,aloop=loop=-1:size=2e9,atrim=start=$audioOffset,asetpts=PTS-STARTPTS"

        return when {
            // Overlay image and music, no watermark
            noWatermark && hasImage && hasMusic && hasAudio -> {
                videoStart + imageInput + audioStartTime + audioInput +
                        " -filter_complex \"" +
                        "[0]scale=$videoWidth:trunc(ow/a/2)*2[scalled_video];" +
                        "[1:v]scale=$videoWidth:trunc(ow/a/2)*2[scalled_img];" +
                        "[scalled_video][scalled_img]overlay=enable='between(t,0,$duration)'[final_video];" +
                        "[2:a]${audioFilter}[aud]\" -map \"[final_video]\":v -map \"[aud]\":a " +
                        "$encodeParams -t $duration -movflags +faststart -f mp4 -y $outputPath"
            }

            // Overlay image, no watermark
            noWatermark && hasImage && !hasMusic && hasAudio -> {
                videoStart + imageInput + " -filter_complex \"" +
                        "[0]scale=$videoWidth:trunc(ow/a/2)*2[scalled_video];" +
                        "[1:v]scale=$videoWidth:trunc(ow/a/2)*2[scalled_img];" +
                        "[scalled_video][scalled_img]overlay=enable='between(t,0,$duration)'\" " +
                        "$encodeParams -t $duration -movflags +faststart -f mp4 -y $outputPath"
            }

            // Overlay image, no watermark, audio stripped
            noWatermark && hasImage && !hasAudio -> {
                videoStart + imageInput + " -filter_complex \"" +
                        "[0]scale=$videoWidth:trunc(ow/a/2)*2[scalled_video];" +
                        "[1:v]scale=$videoWidth:trunc(ow/a/2)*2[scalled_img];" +
                        "[scalled_video][scalled_img]overlay=enable='between(t,0,$duration)'\" " +
                        "$encodeParams -an -t $duration -movflags +faststart -f mp4 -y $outputPath"
            }

            // Music only, no watermark
            noWatermark && !hasImage && hasMusic && hasAudio -> {
                videoStart + audioStartTime + audioInput +
                        " -filter_complex \"[0]scale=$videoWidth:trunc(ow/a/2)*2[final_video];" +
                        "[1:a]${audioFilter}[aud]\" " +
                        "-map \"[final_video]\":v -map \"[aud]\":a $encodeParams -t $duration " +
                        "-movflags +faststart -f mp4 -y $outputPath"
            }

            // Plain trim, no watermark
            noWatermark && !hasImage && !hasMusic && hasAudio -> {
                "$videoStart -filter_complex \"[0]scale=$videoWidth:trunc(ow/a/2)*2\" " +
                        "$encodeParams -t $duration -movflags +faststart -f mp4 -y $outputPath"
            }

            // Plain trim, no watermark, audio stripped
            noWatermark && !hasImage && !hasAudio -> {
                "$videoStart -filter_complex \"[0]scale=$videoWidth:trunc(ow/a/2)*2\" " +
                        "$encodeParams -an -t $duration -movflags +faststart -f mp4 -y $outputPath"
            }

            // Watermark, overlay image and music
            !noWatermark && hasImage && hasMusic && hasAudio -> {
                videoStart + imageInput + logoInput + audioStartTime + audioInput +
                        " -filter_complex \"" +
                        "[0:v]scale=$videoWidth:trunc(ow/a/2)*2[scalled_video];" +
                        "[2:v]scale=$videoWidth*0.3:-2[logo];" +
                        "[scalled_video][logo]overlay=W-w-30:H-h-30[watermarked_video];" +
                        "[1:v]scale=$videoWidth:-2[scalled_img];" +
                        "[watermarked_video][scalled_img]overlay=enable='between(t,0,$duration)'[final_video];" +
                        "[3:a]${audioFilter}[aud]\" -map \"[final_video]\":v -map \"[aud]\":a " +
                        "$encodeParams -t $duration -movflags +faststart -f mp4 -y \"$outputPath\""
            }

            // Watermark and overlay image
            !noWatermark && hasImage && !hasMusic && hasAudio -> {
                videoStart + imageInput + logoInput + " -filter_complex \"" +
                        "[0:v]scale=$videoWidth:trunc(ow/a/2)*2[scalled_video];" +
                        "[2:v]scale=$videoWidth*0.3:-2[logo];" +
                        "[scalled_video][logo]overlay=W-w-30:H-h-30[watermarked_video];" +
                        "[1:v]scale=$videoWidth:-2[scalled_img];" +
                        "[watermarked_video][scalled_img]overlay=enable='between(t,0,$duration)'\" " +
                        "$encodeParams -t $duration -movflags +faststart -f mp4 -y $outputPath"
            }

            // Watermark and overlay image, audio stripped
            !noWatermark && hasImage && !hasAudio -> {
                videoStart + imageInput + logoInput + " -filter_complex \"" +
                        "[0:v]scale=$videoWidth:trunc(ow/a/2)*2[scalled_video];" +
                        "[2:v]scale=$videoWidth*0.3:-2[logo];" +
                        "[scalled_video][logo]overlay=W-w-30:H-h-30[watermarked_video];" +
                        "[1:v]scale=$videoWidth:-2[scalled_img];" +
                        "[watermarked_video][scalled_img]overlay=enable='between(t,0,$duration)'\" " +
                        "$encodeParams -an -t $duration -movflags +faststart -f mp4 -y $outputPath"
            }

            // Watermark and music
            !noWatermark && !hasImage && hasMusic && hasAudio -> {
                videoStart + logoInput + audioStartTime + audioInput +
                        " -filter_complex \"" +
                        "[0:v]scale=$videoWidth:trunc(ow/a/2)*2[base_video];" +
                        "[1:v]scale=$videoWidth*0.3:-2[logo];" +
                        "[base_video][logo]overlay=W-w-30:H-h-30[final_video];" +
                        "[2:a]${audioFilter}[aud]\" -map \"[final_video]\":v -map \"[aud]\":a " +
                        "$encodeParams -t $duration -movflags +faststart -f mp4 -y $outputPath"
            }

            // Watermark only
            !noWatermark && !hasImage && !hasMusic && hasAudio -> {
                "$videoStart$logoInput -filter_complex \"" +
                        "[0:v]scale=$videoWidth:trunc(ow/a/2)*2[base_video];" +
                        "[1:v]scale=$videoWidth*0.3:-2[logo];" +
                        "[base_video][logo]overlay=W-w-30:H-h-30\" " +
                        "$encodeParams -t $duration -movflags +faststart -f mp4 -y $outputPath"
            }

            // Watermark only, audio stripped
            else -> {
                "$videoStart$logoInput -filter_complex \"" +
                        "[0:v]scale=$videoWidth:trunc(ow/a/2)*2[base_video];" +
                        "[1:v]scale=$videoWidth*0.3:-2[logo];" +
                        "[base_video][logo]overlay=W-w-30:H-h-30\" " +
                        "$encodeParams -an -t $duration -movflags +faststart -f mp4 -y $outputPath"
            }
        }
    }
}
