package com.example.purestatusapp.ui

import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.ContextCompat
import com.example.purestatusapp.localehelper.LocaleAwareCompatActivity
import com.example.purestatusapp.utility.AppPreferences
import ui.binding.MainScreenBinding
import app.editor.Font
import app.editor.TextData
import java.io.File
import java.io.FileOutputStream
import java.util.Date
import app.music.SelectMusicDialog
import res.ColorRes
import res.DrawableRes
import res.StringRes

class VideoEditActivity : LocaleAwareCompatActivity(), SelectMusicDialog.SelectionListener {

    // ------------------- MODEL FOR Editor 

    private var sourceUri: Uri? = null
    private var audioUri: Uri? = null
    private var mediaPlayer: MediaPlayer? = null
    private var audioPlayer: MediaPlayer? = null
    private var durationSeconds: Double = 0.0
    private var audioPosition: Double = 0.0
    private var musicUris: List<Uri> = emptyList()
    private var photoBitmaps: List<Bitmap> = emptyList()
    private var durationSeconds2: Double = 0.0
    private var endSeconds: Double = 0.0
    private var currentPhotoIndex: Int = 0
    private var audioHandler: Handler? = null
    private var progressRunnable: Runnable? = null


    private lateinit var binding: MainScreenBinding

    private var videoView: VideoView? = null
    private var audioEnabled: Boolean = true


    val labels = mutableListOf<TextData>()


    private lateinit var gestureDetector: GestureDetector
    private lateinit var scaleGestureDetector: ScaleGestureDetector
    private var valueAnimator: ValueAnimator? = null
    private var activeLabel: TextView? = null
    private var deleteIcon: ImageView? = null
    private var dragging: Boolean = false
    private var hasPendingTouch: Boolean = false

    // text editor states......
    var fontStyle = 3
    private var selectedFont: Font = fontOptions[0]
    private lateinit var colors: List<Int>
    private  var isBold = false
    private var isItalic = false
    private var isUnderline = false
    private var isStrikethrough = false

    //text editor....
    private val alignmentIcons = listOf(DrawableRes.alignCenterIcon, DrawableRes.alignCenterIcon, DrawableRes.alignEndIcon)
    private var currentColor: Int = 0
    private var fontScale = 1f
    private var textSizeSp = 24f
    private var alignment = 0
    private var alignIndex = 0
    private var savedText = ""

    private var interstitialAd: R3.a_2? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    private val intentLauncher: ActivityResultLauncher<Intent>

    /**
     * Returns null on any failure. The timestamp in the name keeps repeated captures of the same
     * photo apart.
     */
    private fun captureCompositePhotoWithText(photoIndex: Int): File? {
        return try {
            val videoView = binding.photoImgView

            val container = binding.labelsContainer
            deleteIcon?.visibility = View.GONE
            // createBitmap throws on a zero size, which a view that has not been laid out would
            // give.
            val width = videoView.width.coerceAtLeast(1)
            val height = videoView.height.coerceAtLeast(1)
            val composite = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(composite)

            val photoBitmap = photoBitmaps.getOrNull(photoIndex)
            if (photoBitmap != null && !photoBitmap.isRecycled) {

                // Center-crop: the larger scale fills the view and the overflow is cut evenly. A
                // 1000x1000 photo in a 1080x1920 view scales by 1.92 to 1920x1920, so offsetX is
                // -420.
                val scaleX = width.toFloat() / photoBitmap.width
                val scaleY = height.toFloat() / photoBitmap.height
                val scale = Math.max(scaleX, scaleY)
                val scaledWidth = (photoBitmap.width * scale).toInt()
                val scaledHeight = (photoBitmap.height * scale).toInt()
                val scaledPhoto = Bitmap.createScaledBitmap(photoBitmap, scaledWidth, scaledHeight, true)
                val offsetX = (width - scaledWidth) / 2f
                val offsetY = (height - scaledHeight) / 2f
                canvas.drawBitmap(scaledPhoto, offsetX, offsetY, null)

                // createScaledBitmap can return the source itself when the size already matches.
                // That one must stay alive in photoBitmaps.
                if (scaledPhoto != photoBitmap) scaledPhoto.recycle()
            }


            for (i in 0 until container.childCount) {
                val child = container.getChildAt(i)
                // The delete icon is left out both by hiding it and by this tag check.
                if (child?.visibility == View.VISIBLE && child.tag != "delete_icon") {
                    canvas.save()
                    // draw() paints in the child's own coordinates, so the canvas is moved to the
                    // child's position first.
                    canvas.translate(child.x, child.y)
                    child.draw(canvas)
                    canvas.restore()
                }
            }

            val compositeDir = File(cacheDir, "composite")
            compositeDir.mkdirs()
            val compositeFile = File(compositeDir, "composite_photo${photoIndex}_${System.currentTimeMillis()}.jpg")

            FileOutputStream(compositeFile).use { out ->
                composite.compress(Bitmap.CompressFormat.JPEG, 95, out)
            }
            composite.recycle()
            Log.d("VideoEditActivity", "captureCompositePhotoWithText[$photoIndex]: ${compositeFile.absolutePath}")
            compositeFile
        } catch (e: Exception) {
            Log.e("VideoEditActivity", "captureCompositePhotoWithText: ${e.message}")
            null
        }
    }

    private fun saveCurrentPhoto() {
        val videoView = binding.photoImgView
        // The file name depends only on the photo index, so it repeats for each save of the same
        // photo.
        saveBitmapToCache(captureView(videoView), "img_${currentPhotoIndex}.png")
    }

    private fun onVideoPrepared(activity: VideoEditActivity, vAction: VideoView, mp: MediaPlayer) {
        activity.mediaPlayer = mp
        // duration is in ms. 15500 gives 15.5 s.
        activity.endSeconds = mp.duration / 1000.0
        activity.durationSeconds = activity.endSeconds
        mp.isLooping = false
        activity.binding.loadingView.visibility = View.GONE
        // A trim end that is already set is kept.
        if (activity.endTime <= 0.0) {
            activity.endTime = activity.durationSeconds
        }

        // A chosen audio track mutes the video so only that track is heard.
        if (activity.audioUri != null) {
            mp.setVolume(0f, 0f)
        } else {
            val vol = if (activity.audioEnabled) 1f else 0f
            mp.setVolume(vol, vol)
        }

        vAction.setOnCompletionListener { onVideoCompleted(activity, mp, vAction, it) }

        activity.hasSeekPosition = false
        val startMillis = (activity.durationSeconds2 * 1000).toLong()
        // Playback starts only after the first seek lands. The listener removes itself so later
        // seeks, such as the restart in onVideoCompleted, do not start the loop again.
        mp.setOnSeekCompleteListener { player ->
            player.setOnSeekCompleteListener(null)
            vAction.start()
            activity.startPlaybackLoop()
        }
        // SEEK_CLOSEST needs API 26. Older devices use the int overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mp.seekTo(startMillis, MediaPlayer.SEEK_CLOSEST)
        } else {
            mp.seekTo(startMillis.toInt())
        }
    }

    private var endTime: Double = 0.0
    private var hasSeekPosition = false


    private fun captureLabelsOverlay(): File? {
        return try {
            val container = binding.labelsContainer

            deleteIcon?.visibility = View.GONE
            val width = container.width.coerceAtLeast(1)
            val height = container.height.coerceAtLeast(1)

            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            container.draw(canvas)

            // PNG keeps transparency, so the areas without labels stay clear when the overlay is
            // laid over video.
            val dir = File(cacheDir, "overlay")
            dir.mkdirs()
            val file = File(dir, "overlay_${System.currentTimeMillis()}.png")
            FileOutputStream(file).use { out ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            }
            file
        } catch (e: Exception) {
            Log.e("VideoEditActivity", "captureLabelsOverlay: ${e.message}")
            null
        }
    }

    private fun setRoundedCorners(view: View, radius: Float) {
        try {
            val drawable = GradientDrawable()
            drawable.cornerRadius = radius

            val currentBackground = view.background
            // Only a GradientDrawable's colour carries over and Buttons fall back to
            // buttonBackground. Any other view loses its fill.
            if (currentBackground is GradientDrawable) {
                drawable.setColor(currentBackground.color?.defaultColor ?: Color.TRANSPARENT)
            } else if (view is Button) {
                drawable.setColor(ContextCompat.getColor(view.context, ColorRes.buttonBackground))
            }

            view.background = drawable
        } catch (e: Exception) {
            Log.e("VideoEditActivity", "Error setting rounded corners: ${e.message}")
        }
    }

    /**
     * isLooping is false, so this listener does the looping by going back to the trim start,
     * durationSeconds2, each time the video ends.
     */
    private fun onVideoCompleted(activity: VideoEditActivity, mp: MediaPlayer, vAction: VideoView, it: MediaPlayer) {
        val startMillis = (activity.durationSeconds2 * 1000).toLong()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mp.seekTo(startMillis, MediaPlayer.SEEK_CLOSEST)
        } else {
            mp.seekTo(startMillis.toInt())
        }
        vAction.start()

        if (activity.audioPlayer != null) {
            try {
                // audioPosition is passed to seekTo, so it is treated as milliseconds.
                activity.audioPlayer!!.seekTo(activity.audioPosition.toInt())
            } catch (e: Exception) {
                Log.e("VideoEditActivity", "Error restarting audio: ${e.message}")
            }
        }
    }

    private fun showVideoThumbnail() {
        try {
            val retriever =  MediaMetadataRetriever()
            retriever.setDataSource(this, sourceUri)
            val timeUs =  (videoView?.currentPosition?.toLong() ?: 0L) * 1000
            // currentPosition is in ms and getFrameAtTime takes µs. CLOSEST_SYNC returns the
            // nearest key frame, which can differ from the exact position.
            val bitmap =  retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
            retriever.release()
            if (bitmap != null) {
                binding.videoImg.setImageBitmap(bitmap)
                binding.videoImg.visibility = View.VISIBLE
                binding.videoImg.bringToFront()
            } else {
                Toast.makeText(this, getString(StringRes.frameCaptureError), Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Toast.makeText(this, getString(StringRes.frameCaptureError), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * r and q are the loop start and end in milliseconds. Any earlier loop is cancelled first so
     * only one runnable polls the player.
     */
    private fun startAudioLoop(r: Double, q: Double) {
        progressRunnable?.let { audioHandler?.removeCallbacks(it) }

        audioHandler?.removeCallbacksAndMessages(null)

        audioHandler = Handler(Looper.getMainLooper())
        var seekInProgress = false


        progressRunnable = object : Runnable {
            override fun run() {
                // Stops the loop once the audio player is gone
                val player = audioPlayer ?: return
                try {
                    if (player.isPlaying && !seekInProgress) {
                        val pos = player.currentPosition
                        val actualEndTime = q.toInt()
                        val actualStartTime = r.toInt()

                        // Rewinds when playback passes the end or sits more than 500 ms before the
                        // start. With r=10000 and q=40000, pos 40050 seeks to 10000, while pos
                        // 9600 is tolerated.
                        if (pos >= actualEndTime || pos < (actualStartTime - 500)) {
                            // Blocks further checks for 300 ms so a position reported mid-seek
                            // cannot trigger a second seek.
                            seekInProgress = true

                            player.seekTo(actualStartTime)

                            audioHandler?.postDelayed({
                                seekInProgress = false
                            }, 300)
                        }
                    }
                } catch (e: Exception) {
                    Log.e("VideoEditActivity", "Error in audio loop handler: ${e.message}")
                }

                // Polls every 100 ms, or every 300 ms while a seek is settling. The loop ends only
                // when audioPlayer is null.
                if (!seekInProgress) {
                    audioHandler?.postDelayed(this, 100)
                } else {
                    audioHandler?.postDelayed(this, 300)
                }
            }
        }

        audioHandler?.post(progressRunnable!!)
    }



    private fun setVideoVolume(volume: Float) {
        try {
            // Does nothing until the video is prepared and mediaPlayer is set.
            mediaPlayer?.setVolume(volume, volume)
        } catch (e: Exception) {
            Log.e("VideoEditActivity", "Error setting video volume: ${e.message}")
        }
    }


    private fun onVideoError(activity: VideoEditActivity, mp: MediaPlayer, what: Int, extra: Int): Boolean {
        activity.binding.loadingView.visibility = View.GONE
        Toast.makeText(activity, activity.getString(StringRes.videoPlaybackError), Toast.LENGTH_SHORT).show()
        // Returning true marks the error as handled, so the completion listener is not called.
        return true
    }

    /**
     * The ad shows only if one is loaded and 30 s have passed since the last one. Otherwise the
     * tool applies at once.
     */
    private fun maybeShowAd() {
        val lastAdTime = AppPreferences.getLastAdTime(this)
        val currentTime = Date().time
        val adCooldownMillis = 30_000L

        if (currentTime - lastAdTime >= adCooldownMillis && interstitialAd != null) {
            interstitialAd?.e(this)
        } else {
            applyToolFromSelection()
        }
    }



    private fun addLabel(text: String) {
        // alignIndex picks the label background: 0 uses currentColor, 1 uses colors[1] (so colors
        // needs at least two entries), and anything else means no background.
        val color = when (alignIndex) {
            0 -> currentColor
            1 -> colors[1]
            else -> Color.TRANSPARENT
        }

        // The binding's textSize is in pixels and the TextView setter takes sp. For example, 48 px
        // at scaledDensity 2 gives 24 sp.
        val scaledTextSize = binding.fontStyle.textSize / resources.displayMetrics.scaledDensity


        // The same id goes in the view tag and in TextData, and removeLabel matches on it.
        val id = System.nanoTime()
        val tv = TextView(this).apply {
            this.text = text
            tag = id
            setTextColor(contrastingTextColor(color))
            val style = when {
                isBold && isItalic -> Typeface.BOLD_ITALIC
                isBold -> Typeface.BOLD
                isItalic -> Typeface.ITALIC
                else -> Typeface.NORMAL
            }
            setTypeface(binding.fontStyle.typeface, style)
            paint.isFakeBoldText = isBold
            if (isUnderline) paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
            if (isStrikethrough) paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            else paintFlags = paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()

            textSize = scaledTextSize
            setSingleLine(false)

            maxLines = Int.MAX_VALUE
            setHorizontallyScrolling(false)
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                    android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
            isHorizontalFadingEdgeEnabled = false
            isVerticalFadingEdgeEnabled = false

            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )

            if (color != Color.TRANSPARENT) {
                val bgDrawable = GradientDrawable()
                bgDrawable.setColor(color)
                bgDrawable.cornerRadius = 15f * resources.displayMetrics.density
                background = bgDrawable
                alpha = 0.8f
            }

            gravity = when (alignment) {
                1 -> Gravity.START or Gravity.CENTER_VERTICAL
                2 -> Gravity.END or Gravity.CENTER_VERTICAL
                else -> Gravity.CENTER
            }


            isClickable = true
            isFocusable = true

            val paddingPx = (12 * resources.displayMetrics.density).toInt()
            val paddingVPx = (4 * resources.displayMetrics.density).toInt()
            setPadding(paddingPx, paddingVPx, paddingPx, paddingVPx)

            // With no background, the contrast colour set earlier is replaced by the chosen colour
            // itself.
            if (color == Color.TRANSPARENT) {
                setTextColor(currentColor)
            }
        }

        val parent = binding.labelsContainer

        val parentWidth = parent.width
        val maxWindowWidth = 50
        // Keeps a 50 px margin but never goes below 200 px, which is what an unmeasured parent of
        // width 0 gives. A 1080 px parent allows 1030 px.
        val maxTextWidth = (parentWidth - maxWindowWidth).coerceAtLeast(200)


        tv.measure(
            View.MeasureSpec.makeMeasureSpec(maxTextWidth, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )

        val finalWidth = tv.measuredWidth.coerceAtMost(maxTextWidth)
        val finalHeight = tv.measuredHeight

        // Fixed layout params from the measurement keep the label at the size it was centred with.
        val params = FrameLayout.LayoutParams(finalWidth, finalHeight)
        tv.layoutParams = params
        tv.x = (parent.width - finalWidth) / 2f
        tv.y = (parent.height - finalHeight) / 2f

        parent.addView(tv)

        setupLabelTouch(tv)
        tv.setOnClickListener { onLabelClick2(this, tv, it) }

        // null is stored when the label has no background colour.
        val actualColorForStorage = if (color != Color.TRANSPARENT) color else null


        labels.add(
            TextData(
                id, text, selectedFont, scaledTextSize, currentColor,
                actualColorForStorage, tv.x, tv.y, false,
                if (musicUris.isNotEmpty()) currentPhotoIndex else -1,
                isBold, isItalic, isUnderline, isStrikethrough
            )
        )
    }

    private fun onLabelClick2(activity: VideoEditActivity, tv: TextView, it: View) {
        activity.selectLabel(tv)
    }

    private fun setAdCallback(ad: R3.a_2) {
        // Both the dismiss and the failure paths apply the tool and preload another ad. Clearing
        // interstitialAd sends maybeShowAd straight to the tool until the next ad loads.
        ad.c(object : G3.g_2() {
            override fun b() {
                interstitialAd = null
                applyToolFromSelection()
                loadInterstitialAd()
            }

            override fun c(adErrorVal: G3.a_2) {
                interstitialAd = null
                applyToolFromSelection()
                loadInterstitialAd()
            }
        })
    }

    private fun onSaveButtonClick(activity: VideoEditActivity, view: View) {
        activity.openNewTextEditor()
    }

    private fun setStrokeStyle(view: View, width: Int, color: Int) {
        try {
            // An existing GradientDrawable is changed in place. Otherwise it is replaced by a
            // drawable that has only a stroke.
            if (view.background is GradientDrawable) {
                val bg = view.background as GradientDrawable
                bg.setStroke(width, color)
            } else {
                val bg = GradientDrawable()
                bg.setStroke(width, color)
                view.background = bg
            }
        } catch (e: Exception) {
            Log.e("VideoEditActivity", "Error setting stroke: ${e.message}")
        }
    }

    private fun onVideoTouch(activity: VideoEditActivity, v: View, event: MotionEvent): Boolean {
        // Both detectors receive every event. Returning true keeps the rest of the gesture coming
        // to this view.
        activity.gestureDetector.onTouchEvent(event)
        activity.scaleGestureDetector.onTouchEvent(event)
        v.performClick()
        return true
    }

    private fun removeLabel(view: View, id: Long?) {
        try {
            // Pending long-press and touch handling are stopped before the view is detached, so no
            // gesture acts on a removed label.
            view.cancelLongPress()
            view.setOnTouchListener(null)

            val parent = view.parent as? ViewGroup
            parent?.removeView(view)

            // A null id removes the view but leaves the labels list as it was.
            id?.let { labelId ->
                labels.removeAll { it.id == labelId }
            }

            vibrate()

            deleteIcon?.let { icon ->
                icon.animate()
                    .scaleX(1.5f)
                    .scaleY(1.5f)
                    .setDuration(200)
                    .withEndAction {
                        hideIconAnimated(icon)
                    }
                    .start()
            }
            if (activeLabel == view) {
                activeLabel = null
            }
        } catch (e: Exception) {
            Log.e("VideoEditActivity", "Error deleting label: ${e.message}", e)
        }
    }

    companion object

}
