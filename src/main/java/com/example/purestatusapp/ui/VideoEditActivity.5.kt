package com.example.purestatusapp.ui

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import app.editor.Font
import app.editor.TextData
import app.music.PlaceSearchSheet
import app.music.SelectMusicDialog
import com.example.purestatusapp.localehelper.LocaleAwareCompatActivity
import com.example.purestatusapp.utility.AppPreferences
import com.google.android.libraries.places.api.model.AutocompletePrediction
import kotlin.math.max
import kotlin.math.min
import ui.adapters.ColorPickerAdapter
import ui.adapters.TextStyleAdapter
import ui.binding.MainScreenBinding

class VideoEditActivity : LocaleAwareCompatActivity(), SelectMusicDialog.SelectionListener {


    private var colorPickerDismissed: Boolean = false
    private val labels = mutableListOf<TextData>()

    // Data lists for compression
    private val commands30s = ArrayList<String>()
    private val paths = ArrayList<String>()
    private val durations: ArrayList<Long> = ArrayList<Long>()
    private val labels2 = ArrayList<String>()
    private val names = ArrayList<String>()
    private val durations60s: ArrayList<Long> = ArrayList<Long>()

    private var videoView: VideoView? = null
    private var audioPlayer: MediaPlayer? = null
    private var audioHandler: Handler? = null
    private var progressRunnable: Runnable? = null
    private var audioUri: Uri? = null


    // UI elements
    private var activeLabel: TextView? = null
    private var deleteIcon: ImageView? = null

    // Adapters and state
    private lateinit var colorAdapter: ColorPickerAdapter
    private lateinit var textStyleAdapter: TextStyleAdapter
    private var selectedFont: Font = fontOptions[0]
    private var currentColor: Int = 0
    private var isBold = false
    private var isItalic = false

    private lateinit var binding: MainScreenBinding
    private var mediaPlayer: MediaPlayer? = null

    private var fadeAnimator: ValueAnimator? = null
    private var dragging: Boolean = false

    private var activeLabelView: TextView? = null
    private var isEditing: Boolean = false
    private var hasPendingTouch = false

    private var musicUris: List<Uri> = emptyList()

    private var audioEnabled = true
    private var currentPhotoIndex: Int = 0
    private var mode: String = ""
private lateinit var colors:List<Int>
    inner class VideoGestureListener : GestureDetector.SimpleOnGestureListener() {

        override fun onScroll(
            e1: MotionEvent?,
            e2: MotionEvent,
            distanceX: Float,
            distanceY: Float
        ): Boolean {
            // distanceX and distanceY are the previous position minus the current one, so
            // subtracting moves the label with the finger.
            activeLabel?.let {
                it.x -= distanceX
                it.y -= distanceY
            }
            return true
        }

        // Any single tap on the video area starts a new text label.
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            openNewTextEditor()
            return true
        }
    }
    private fun fitLabelToText() {
        val text = binding.searchInput.text.toString()

        // Empty text skips measurement and uses the fixed minimum width.
        if (text.isEmpty()) {
            val params = binding.searchInput.layoutParams as? ConstraintLayout.LayoutParams
            if (params != null) {
                params.width = 100
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT
                binding.searchInput.layoutParams = params
            }
            return
        }

        val paint = TextPaint().apply {
            textSize = binding.searchInput.textSize
            typeface = binding.searchInput.typeface
            isAntiAlias = true
            isSubpixelText = true
        }

        val screenWidth = resources.displayMetrics.widthPixels
        // Screen width less 200, capped at 500. For example, 1080 gives 500 and 600 gives 400.
        val maxWidth = (screenWidth - 200).coerceAtMost(500)
        val minWidth = 100  // keep minimum width for small text

        // Text wraps at maxWidth, so no line is wider than maxWidth.
        val layout = StaticLayout.Builder.obtain(text, 0, text.length, paint, maxWidth.toInt())
            .setAlignment(Layout.Alignment.ALIGN_CENTER)
            .setLineSpacing(0f, 1f)
            .setIncludePad(true)
            .build()

        val lineCount = layout.lineCount
        var widestLine = 0f
        for (i in 0 until lineCount) {
            widestLine = maxOf(widestLine, layout.getLineWidth(i))
        }

        // Padding plus 40px slack, clamped to minWidth..maxWidth. For example, a 250px line with
        // 16+16 padding gives 322.
        val finalWidth = (widestLine.toInt() + binding.searchInput.paddingLeft + binding.searchInput.paddingRight + 40)
            .coerceIn(minWidth, maxWidth)

        val params = binding.searchInput.layoutParams as? ConstraintLayout.LayoutParams
        if (params != null) {
            params.width = finalWidth
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT
            binding.searchInput.layoutParams = params
        }
    }
    inner class TextScaleListener(
        private val label: TextView,
        private val context: VideoEditActivity
    ) : ScaleGestureDetector.SimpleOnScaleGestureListener() {

        private val minTextSize = 14f
        private val maxTextSize = 48f

        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // Labels are matched to their data by tag == textId. With no match, returning false
            // leaves the detector's scale factor unreset.
            val data = labels.find { it.textId == label.tag } ?: return false


            // Multiply only current scale
            val newSize = (data.fontSize * detector.scaleFactor)
                .coerceIn(minTextSize, maxTextSize)

            data.fontSize = newSize
            label.textSize = newSize

            return true
        }

        override fun onScaleEnd(detector: ScaleGestureDetector) {
            // Re-apply the committed fontSize

            val data = labels.find { it.textId == label.tag } ?: return
            // fontSize is kept in sp, and TextView.setTextSize(float) takes sp.
            label.textSize = data.fontSize


            // Recalculate position to prevent overflow
            label.post {
                val parent = label.parent as? ViewGroup ?: return@post
                val centerX = data.xPosition + label.width / 2f
                val centerY = data.yPosition + label.height / 2f

                val newWidth = label.width.toFloat()
                val newHeight = label.height.toFloat()

                var newX = centerX - newWidth / 2f
                var newY = centerY - newHeight / 2f

                // This floors at 0 so the coerceIn calls below always get a valid range, even when
                // the label outgrew its parent after scaling.
                val maxX = (parent.width - newWidth).coerceAtLeast(0f)
                val maxY = (parent.height - newHeight).coerceAtLeast(0f)
                newX = newX.coerceIn(0f, maxX)
                newY = newY.coerceIn(0f, maxY)

                data.xPosition = newX
                data.yPosition = newY
                label.x = newX
                label.y = newY

                // Reset for next gesture
                label.scaleX = 1f
                label.scaleY = 1f
            }
        }
    }
    private fun selectLabel(textView: TextView) {
        activeLabelView = textView
        isEditing = false

        val content = textView.text.toString()
        val colorToToto = textView.currentTextColor
        val data = labels.firstOrNull { it.textId == textView.tag }

        if (data != null) {
            selectedFont = data.font
            currentColor = data.fontColor
            // textSize reads back in pixels, while the setter expects sp. For example, 72px at
            // scaledDensity 3.0 becomes 24sp.
            binding.searchInput.textSize =
                textView.textSize / resources.displayMetrics.scaledDensity
        }
        // The original label is hidden while the editor shows its text and colour.
        textView.visibility = View.INVISIBLE
        openTextEditor(content, colorToToto)
    }

    /** Sets up the sliding panel adapters. */
    private fun setupAdapters() {
        // 1. Initialize Color Adapter
        binding.gridView.layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        colorAdapter = ColorPickerAdapter(colors) { position ->
            selectColor(position)
        }
        binding.gridView.adapter = colorAdapter
        // 2. Initialize Text Style Adapter
        binding.historyList.layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        textStyleAdapter = TextStyleAdapter(fontOptions) { position ->
            selectFont(position)
        }
        binding.historyList.adapter = textStyleAdapter

    }

    /** Applies the selected typeface and style for new text on the input field. */
    private fun applyTextStyle() {
        // 1. Update the TextView Style based on state
        val style = when {
            // Checked first, because either single flag would also match.
            isBold && isItalic -> Typeface.BOLD_ITALIC
            isBold -> Typeface.BOLD
            isItalic -> Typeface.ITALIC
            else -> Typeface.NORMAL
        }

        // Load the typeface and apply style to the main input TextView
        val selectedTypeface = loadTypeface(selectedFont.name)
        binding.searchInput.setTypeface(selectedTypeface, style)

        // Apply Bold style to the paint as well
        binding.searchInput.paint.isFakeBoldText = isBold

        // 3. Update active label if open
        if (activeLabelView != null && !isEditing) {
            updateOverlayText(binding.searchInput.text.toString())
        }
    }


    private fun showAddTextSheet() {


        val modalBottomSheet =
            PlaceSearchSheet(this, object : PlaceSearchSheet.PlaceSelectionListener {
                override fun onPlaceSelected(place: AutocompletePrediction) {
                    closeTextEditor()
                    val selectedFont = fontOptions[0]

                    val selectedColor =
                        Color.argb(128, 0, 0, 0)  // 50% opacity (128 = half-transparent)

                    val textColor = Color.WHITE

                    val newText = place.getPrimaryText(null).toString()
                    val dummyTextData = TextData(
                        text = newText,
                        font = selectedFont,
                        fontSize = 24f,
                        fontColor = textColor,
                        backColor = selectedColor,
                        xPosition = 0f,
                        yPosition = 0f,
                        isLocation = true,
                        photoIndex = if (musicUris.isNotEmpty()) currentPhotoIndex else -1,
                    )
                    // The data goes into labels, which the touch and scale handlers search by
                    // textId.
                    labels.add(dummyTextData)

                    addTextOverlay(dummyTextData)


                }

                override fun onSelectionDismissed() {
                    closeTextEditor()

                }

            })
        // Show the Bottom Sheet
        modalBottomSheet.show(supportFragmentManager, "ModalBottomSheet")
    }


    // --- Touch Handling and Overlays ---

    /** Sets up touch listeners for scaling, dragging, and deletion on a text label. */
    @SuppressLint("ClickableViewAccessibility")
    private fun setupLabelTouch(label: TextView) {
        val context = this

        val labelScaleDetector = ScaleGestureDetector(context, TextScaleListener(label, this))

        // Each label gets its own copy of this drag state and its own scale detector.
        var initialX = 0f
        var initialY = 0f
        var initialTouchX = 0f
        var initialTouchY = 0f
        var isDragging = false
        var deleteTriggered = false
        var wasOverDeleteArea = false
        var hasMoved = false

        fun hideDeleteHint() {
            binding.headerLayout.visibility = View.INVISIBLE
        }

        label.setOnTouchListener { view, event ->
            labelScaleDetector.onTouchEvent(event)
            // The scale detector sees every event first. While a pinch runs, events are consumed
            // here so drag and delete logic never fight the scale.
            if (labelScaleDetector.isInProgress) return@setOnTouchListener true
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    initialX = view.x
                    initialY = view.y
                    initialTouchX = event.rawX
                    initialTouchY = event.rawY
                    isDragging = false
                    deleteTriggered = false
                    wasOverDeleteArea = false
                    hasMoved = false
                    activeLabel = label
                    deleteIcon?.visibility = View.VISIBLE

                    animateOverlay(true)
                    view.bringToFront()
                    view.parent?.requestLayout()
                    view.invalidate()
                }

                MotionEvent.ACTION_MOVE -> {
                    // Once delete has fired, later moves in the same gesture are ignored.
                    if (deleteTriggered) return@setOnTouchListener true
                    // A label already detached from its parent cannot be positioned.
                    if (view.parent == null) return@setOnTouchListener true

                    val moveX = event.rawX - initialTouchX
                    val moveY = event.rawY - initialTouchY

                    // Movement of 10px or less on both axes counts as a tap, not a drag.
                    val hasSignificantMove = kotlin.math.abs(moveX) > 10 || kotlin.math.abs(moveY) > 10
                    if (hasSignificantMove) {
                        // The header fades only on the first move past the threshold in a gesture.
                        if (!isDragging) {
                            binding.headerLayout.animate()
                                .alpha(0f)
                                .setDuration(150)
                                .withEndAction { hideDeleteHint() }
                                .start()
                        }
                        isDragging = true
                        hasMoved = true
                    }

                    if (isDragging && view.parent != null) {
                        val parentView = view.parent as ViewGroup
                        val maxX = (parentView.width - view.width).toFloat()
                        val maxY = (parentView.height - view.height).toFloat()

                        // coerceIn throws when its lower bound exceeds the upper one. maxX goes
                        // negative when the label is wider than its parent, so the bounds are
                        // ordered with min/max. For example, a parent of 300 and a view of 400
                        // give maxX -100 and an allowed range of -100..0.
                        val newX = (initialX + moveX).coerceIn(min(0f, maxX), max(0f, maxX))
                        val newY = (initialY + moveY).coerceIn(min(0f, maxY), max(0f, maxY))

                        view.x = newX
                        view.y = newY

                        wasOverDeleteArea = updateDeleteIconState(view)
                    }
                }

                MotionEvent.ACTION_UP -> {
                    if (isDragging) {
                        binding.headerLayout.visibility = View.VISIBLE
                        binding.headerLayout.animate()
                            .alpha(1f)
                            .setDuration(200)
                            .start()
                    }

                    if (deleteTriggered || view.parent == null) {
                        resetDeleteIcon()
                        activeLabel = null
                        return@setOnTouchListener true
                    }

                    // Here deleteTriggered is false, so a touch that never passed the threshold is
                    // treated as a click.
                    if (deleteTriggered || (!hasMoved && !deleteTriggered)) {
                        view.performClick()
                    } else if (isDragging) {
                        // The delete area is checked again on release, in case the last move did
                        // not update it.
                        if (wasOverDeleteArea || updateDeleteIconState(view)) {
                            deleteTriggered = true
                            // The tag is expected to be the Long textId. Any other tag gives null,
                            // so no data is updated.
                            val labelId = view.tag as? Long
                            removeLabel(view, labelId)
                        } else {
                            val labelId = view.tag as? Long
                            val index =
                                labelId?.let { id -> labels.indexOfFirst { it.textId == id } }
                                    ?: -1
                            // A position is only saved back when the label's data is found.
                            // Otherwise the view moves but the stored position stays.
                            if (index != -1) {
                                labels[index].xPosition = view.x
                                labels[index].yPosition = view.y
                            }
                        }
                    }

                    // These per-gesture flags are closure locals shared by every event for this
                    // label, so they are reset after each gesture.
                    resetDeleteIcon()
                    activeLabel = null
                    isDragging = false
                    wasOverDeleteArea = false
                    hasMoved = false
                }

                MotionEvent.ACTION_CANCEL -> {
                    if (isDragging) {
                        binding.headerLayout.visibility = View.VISIBLE
                        binding.headerLayout.animate()
                            .alpha(1f)
                            .setDuration(200)
                            .start()
                    }
                    resetDeleteIcon()
                    activeLabel = null
                    isDragging = false
                    wasOverDeleteArea = false
                    hasMoved = false
                }

                // Other actions are not consumed
                else -> return@setOnTouchListener false
            }
            return@setOnTouchListener true
        }
    }


    // --- Utilities and Actions ---

    private fun vibrate() {
        // Vibration failures are logged and never propagate.
        try {
            val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

            if (vibrator.hasVibrator()) {
                // VibrationEffect needs API 26. Older devices use the deprecated millisecond
                // overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(
                        VibrationEffect.createOneShot(
                            100, // duration in ms
                            VibrationEffect.DEFAULT_AMPLITUDE
                        )
                    )
                } else {
                    @Suppress("DEPRECATION")
                    vibrator.vibrate(100)
                }
            }
        } catch (e: Exception) {
            Log.e("VideoEditActivity", "Vibration error: ${e.message}")
        }
    }

    private fun appendAtSymbol() {
        val current = binding.searchInput.text.toString()
        binding.searchInput.setText("$current@")
        // This puts the cursor after the appended @.
        binding.searchInput.setSelection(binding.searchInput.text.length)
        binding.searchInput.requestFocus()
        showKeyboard()
    }

    private fun pausePlayback() {
        audioPlayer?.pause()
        // Progress updates stop while playback is paused.
        progressRunnable?.let { audioHandler?.removeCallbacks(it) }
        videoView?.pause()
        setMuted(true)
        dragging = true
        mode = "music"
        // The music dialog opens only when the feature is available. Otherwise an ad may be shown.
        if (AppPreferences.isFeatureAvailable(this)) {
            showMusicDialog()
        } else {
            maybeShowAd()
        }
    }

    /**
     * These lists are cleared before compression starts, so no entries remain from an earlier run.
     */
    private fun resetForCompress() {
        commands30s.clear()
        paths.clear()
        durations.clear()
        labels2.clear()
        names.clear()
        durations60s.clear()

        startCompression()
        mode = "compress"
        // The compressor opens if either flag is true. The ad path is taken only when both are
        // false.
        if(!AppPreferences.isFeatureAvailable(this)&&!AppPreferences.isFeatureEnabled(this)){
            maybeShowAd()
        }else{
            openCompressor()
        }

    }


    companion object




}
