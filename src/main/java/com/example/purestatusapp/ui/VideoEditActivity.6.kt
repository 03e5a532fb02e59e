package com.example.purestatusapp.ui

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.GestureDetector
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView
import androidx.activity.result.ActivityResultLauncher
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.purestatusapp.localehelper.LocaleAwareCompatActivity
import com.example.purestatusapp.utility.AppPreferences
import com.google.android.libraries.places.api.net.PlacesClient
import ui.binding.MainScreenBinding
import app.editor.AudioData
import app.editor.Font
import app.editor.PhotoAdapter
import app.editor.TextData
import app.music.SelectMusicDialog
import res.DrawableRes
import res.StringRes

class VideoEditActivity : LocaleAwareCompatActivity(), SelectMusicDialog.SelectionListener {
    internal lateinit var binding: MainScreenBinding
    internal val labels = mutableListOf<TextData>()
    private var musicUris: List<Uri> = emptyList()
    private var videoView: VideoView? = null
    private var audioPlayer: MediaPlayer? = null
    private var mediaPlayer: MediaPlayer? = null
    private var durationSeconds = 0.0
    private var audioUri: Uri? = null
    private var audioPosition = 0.0
    private var lastPosition = 0.0
    private var audioHandler: Handler? = null
    private var progressRunnable: Runnable? = null
    private val audioClips = mutableListOf<AudioData>()
    private var mode = ""
    private lateinit var gestureDetector: GestureDetector
    private lateinit var scaleGestureDetector: ScaleGestureDetector
    private var valueAnimator: ValueAnimator? = null
    private var placesClient: PlacesClient? = null
    private var isBusy = false
    private var isDone = false

    private var currentPhotoIndex: Int = 0
    private var photoBitmaps: List<Bitmap> = emptyList()
    private var activeLabelView: TextView? = null
    private var currentColor: Int = 0
    private var isEditing: Boolean = false

    private var isUnderline: Boolean = false
    private var isStrikethrough: Boolean = false
    private var alignIndex = 0
    private val alignmentIcons = listOf(
        DrawableRes.alignmentIcon,
        DrawableRes.alignmentIcon,
        DrawableRes.alignmentIconAlt,
    )
    private val intentLauncher: ActivityResultLauncher<Intent>
    private fun setUpMusicPlayer(uri: Uri, start: Double, end: Double) {
        try {
            val player = MediaPlayer().apply {
                setDataSource(this@VideoEditActivity, uri)
                setOnPreparedListener { mp ->
                    mp.seekTo(start.toInt())
                    // While a music track plays, the video is muted, so audioEnabled controls only
                    // the music volume.
                    setVideoVolume(0f)
                    val vol = if (audioEnabled) 1f else 0f
                    mp.setVolume(vol, vol)
                    mp.start()
                    startAudioLoop(start, end)
                }
                setOnCompletionListener { mp ->
                    mp.seekTo(start.toInt())
                    mp.start()
                }
                setOnErrorListener { _, what, extra ->
                    Log.e("VideoEditActivity", "MediaPlayer error: what=$what extra=$extra")
                    Toast.makeText(
                        this@VideoEditActivity,
                        getString(StringRes.musicPlayerError),
                        Toast.LENGTH_SHORT
                    ).show()
                    // Returning true marks the error as handled, so MediaPlayer does not go on to
                    // call the completion listener, which would seek and restart.
                    true
                }
                prepareAsync()
            }
            // This is assigned before preparation finishes, so audioPlayer can refer to a player
            // that is not yet playing.
            audioPlayer = player
            if (musicUris.isNotEmpty()) {
                // Removing before adding keeps at most one clip per photo index.
                audioClips.removeAll { it.photoIndex == currentPhotoIndex }
                audioClips.add(AudioData(uri, start, end, currentPhotoIndex))
            }
            mediaPlayer?.apply {
                // This listener clears itself on first use, so later seeks do not restart the
                // video.
                setOnSeekCompleteListener {
                    setOnSeekCompleteListener(null)
                    videoView?.start()
                }
            }
            // Seconds are converted to milliseconds, e.g. 2.5 s becomes 2500.
            videoView?.seekTo((durationSeconds * 1000).toInt())
        } catch (e: Exception) {
            Log.e("VideoEditActivity", "Error setting up music player: ${e.message}")
            Toast.makeText(this, getString(StringRes.musicPlayerError), Toast.LENGTH_SHORT).show()
        }
    }
    private fun toggleStrikeThrough() {
        isStrikethrough = !isStrikethrough
        binding.searchInput.paintFlags = if (isStrikethrough) {
            binding.searchInput.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        } else {
            binding.searchInput.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
        }
        activeLabelView?.takeIf { !isEditing }?.let {
            updateOverlayText(binding.searchInput.text.toString())
        }
    }

    private fun selectEditPhoto(index: Int) {
        // This runs while currentPhotoIndex still holds the outgoing photo, which is only updated
        // at the end.
        saveCurrentPhoto()
        audioPlayer?.pause()
        // Stop the pending progress callbacks so the old clip's loop cannot act after the switch.
        progressRunnable?.let { audioHandler?.removeCallbacks(it) }
        audioHandler?.removeCallbacksAndMessages(null)
        progressRunnable = null
        audioClips.find { it.photoIndex == index }?.let { clip ->
            audioUri = clip.audioUri
            audioPosition = clip.audioStartTime
            lastPosition = clip.audioEndTime
            prepareAudioPlayer(clip)
        } ?: run {
            audioUri = null
            audioPosition = 0.0
            lastPosition = 0.0
            // stop() can throw in some player states; errors are ignored because the player is
            // dropped either way.
            audioPlayer?.let {
                try {
                    it.stop()
                    it.release()
                } catch (_: Exception) {
                }
            }
            audioPlayer = null
        }
        // index must be within photoBitmaps, or this throws.
        binding.photoImgView.setImageBitmap(photoBitmaps[index])
        // Clearing the container also removes the delete icon, so it is recreated right after.
        binding.labelsContainer.removeAllViews()
        setUpDeleteIcon()
        labels.filter { it.photoIndex == index }.forEach {
            if (it.isLocation) addTextOverlay(it) else addTextLabel(it)
        }
        currentPhotoIndex = index
        (binding.editPhotoListRecyclerView.adapter as? PhotoAdapter)?.selectPhoto(index)
    }
    private var audioEnabled = true
    private fun toggleAudio() {
        audioEnabled = !audioEnabled
        binding.shareButton.setImageResource(
            if (audioEnabled) DrawableRes.audioOnIcon
            else DrawableRes.audioOffIcon
        )
        try {
            // With music loaded, the video stays muted and only the music follows the toggle;
            // without music, the video volume follows it.
            if (audioUri != null) {
                setVideoVolume(0f)
                audioPlayer?.setVolume(if (audioEnabled) 1f else 0f, if (audioEnabled) 1f else 0f)
            } else {
                setVideoVolume(if (audioEnabled) 1f else 0f)
            }
        } catch (e: Exception) {
            Log.e("VideoEditActivity", "Error controlling audio: ${e.message}")
        }
    }

    private fun cycleTextAlignment() {
        // With three icons, the index cycles 0, 1, 2, 0.
        alignIndex = (alignIndex + 1) % alignmentIcons.size
        binding.repeatButton.setImageResource(alignmentIcons[alignIndex])
        applyColorStyle()
        activeLabelView?.takeIf { !isEditing }?.let {
            updateOverlayText(binding.searchInput.text.toString())
        }
    }

    private var fontStyle = 3
    private var deleteIcon: ImageView? = null

    private fun setUpDeleteIcon() {
        val frame = binding.labelsContainer
        // Any earlier icon is removed by its tag, so repeated calls leave only one in the
        // container.
        frame.findViewWithTag<ImageView>("delete_icon")?.let { frame.removeView(it) }
        val icon = ImageView(this).apply {
            tag = "delete_icon"
            setImageResource(DrawableRes.deleteIcon)
            setColorFilter(Color.WHITE)
            layoutParams = FrameLayout.LayoutParams(dpToPx(50), dpToPx(50))
            // The icon starts hidden at zero scale.
            scaleX = 0f
            scaleY = 0f
            visibility = View.GONE
            setBackgroundResource(DrawableRes.deleteIconBackground)
        }
        deleteIcon = icon
        frame.addView(icon)
        // Center the current delete icon near the bottom once the container has been laid out
        frame.post {
            // If the icon was removed before this posted block ran, the parent check skips it.
            deleteIcon?.takeIf { it.parent != null }?.apply {
                // Example: a 1080 px frame and a 150 px icon give x = 465; y puts the 50 dp icon
                // 60 dp above the bottom edge, leaving a 10 dp gap.
                x = (frame.width - width) / 2f
                y = frame.height.toFloat() - dpToPx(60)
                bringToFront()
                frame.invalidate()
            }
        }
    }

    // Font panel
    private var selectedFont: Font = fontOptions[0]
    private var isFontPanelOpen = false

    private fun toggleFontPanel() {
        isFontPanelOpen = !isFontPanelOpen
        if (isFontPanelOpen) {
            binding.infoButton.setImageResource(DrawableRes.fontPanelOpenIcon)
            binding.fontRecyclerView.visibility = View.VISIBLE
            binding.textStyleRecyclerView.visibility = View.GONE
        } else {
            binding.infoButton.setImageResource(DrawableRes.fontPanelClosedIcon)
            binding.fontRecyclerView.visibility = View.GONE
            binding.textStyleRecyclerView.visibility = View.VISIBLE
        }
    }
    @SuppressLint("ClickableViewAccessibility")
    private fun setUpPhotoEditor() {
        binding.videoView.visibility = View.GONE
        binding.photoImgView.visibility = View.VISIBLE
        binding.photoImgView.setImageBitmap(photoBitmaps[0])
        // The thumbnail strip is shown only when there is more than one photo.
        binding.editPhotoListRecyclerView.visibility = if (photoBitmaps.size > 1) View.VISIBLE else View.GONE
        if (photoBitmaps.size > 1) {
            binding.editPhotoListRecyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
            binding.editPhotoListRecyclerView.adapter = PhotoAdapter(photoBitmaps) { selectEditPhoto(it) }
        }
        binding.photoImgView.setOnClickListener { openNewTextEditor() }
        binding.photoImgView.setOnTouchListener { v, ev ->
            gestureDetector.onTouchEvent(ev)
            scaleGestureDetector.onTouchEvent(ev)
            v.performClick()
            // Returning true consumes the touch, after both detectors have seen every event.
            true
        }
        setUpDeleteIcon()
    }
    private fun addEmptyLabel() {
        isEditing = true
        openTextEditor("", currentColor)
    }

    private fun updateSaveButton() {
        val hasLoc = labels.any { it.isLocation }
        // Saving is disabled while any location label exists.
        binding.actionRow.isEnabled = !hasLoc
        binding.actionRow.alpha = if (hasLoc) 0.5f else 1f
    }
    private fun onTrimClicked() {
        videoView?.pause()
        audioPlayer?.pause()
        mode = "trim"
        if (AppPreferences.isPremium(this)) openTrimmer() else maybeShowAd()
    }

    internal fun sizeLabelView(view: TextView) {
        val containerW = binding.labelsContainer.width
        // Example: a 1080 px container gives 1030; before layout, a width of 0 gives the floor of
        // 200.
        val maxW = (containerW - 50).coerceAtLeast(200)

        view.measure(
            View.MeasureSpec.makeMeasureSpec(maxW, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )

        // Width is capped at maxW, but height has no cap, so wrapped text grows downward.
        val width = (view.measuredWidth + view.paddingLeft + view.paddingRight + 20)
            .coerceAtMost(maxW)

        val height = view.measuredHeight + view.paddingTop + view.paddingBottom + 20

        // Position is saved and restored around the layout params change so the label keeps its
        // place.
        val savedX = view.x
        val savedY = view.y

        val lp = view.layoutParams as? FrameLayout.LayoutParams
        lp?.width = width
        lp?.height = height
        view.layoutParams = lp

        view.x = savedX
        view.y = savedY

        view.requestLayout()
    }

    private fun toggleUnderline() {
        isUnderline = !isUnderline
        binding.searchInput.paintFlags = if (isUnderline) {
            binding.searchInput.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        } else {
            binding.searchInput.paintFlags and Paint.UNDERLINE_TEXT_FLAG.inv()
        }
        activeLabelView?.takeIf { !isEditing }?.let {
            updateOverlayText(binding.searchInput.text.toString())
        }
    }
    private fun initLabelEditor() {
        binding.searchInput.apply {
            typeface = loadTypeface(selectedFont.path)
            setTextColor(currentColor)
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                override fun afterTextChanged(s: Editable?) {
                    // The label is resized after every edit.
                    fitLabelToText()
                }
            })
        }

    }

}
