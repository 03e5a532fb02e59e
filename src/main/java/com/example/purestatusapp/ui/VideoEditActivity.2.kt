package com.example.purestatusapp.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.MediaPlayer
import android.net.Uri
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.ContextCompat
import app.editor.Font
import app.editor.TextData
import app.music.SelectMusicDialog
import com.example.purestatusapp.localehelper.LocaleAwareCompatActivity
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.net.PlacesClient
import res.ColorRes
import res.DrawableRes
import res.StringRes
import ui.binding.MainScreenBinding

class VideoEditActivity : LocaleAwareCompatActivity(), SelectMusicDialog.SelectionListener {

    lateinit var binding: MainScreenBinding
    private var mediaPlayer: MediaPlayer? = null
    private var isEditing: Boolean = false
    val labels = mutableListOf<TextData>()
    private var currentText: String = ""
    private var selectedFont: Font = fontOptions[0]
    private lateinit var colors: List<Int>
    private val colorOptions = listOf(DrawableRes.ic_align_start, DrawableRes.ic_align_center, DrawableRes.ic_align_end)
    private var currentColor: Int = 0
    private var alignIndex = 0

    private var durationSeconds: Double = 0.0
    private var endSeconds: Double = 0.0
    private var photoBitmaps: List<Bitmap> = emptyList()
    private var musicUris: List<Uri> = emptyList()
    private var audioEnabled = true
    private val alignmentIcons = listOf(
        DrawableRes.ic_text_background,
        DrawableRes.ic_text_background,
        DrawableRes.ic_text_no_background
    )

    private var alignment = 0
    private val intentLauncher: ActivityResultLauncher<Intent>

    private var isFontPanelOpen = false

    private var hasPendingTouch = false
    private var savedText: String = ""
    private var activeLabel: TextView? = null
    private var colorPickerDismissed = false
    private var isBold = false
    private var isItalic = false
    private var isUnderline = false
    private var isStrikethrough = false

    private var placesClient: PlacesClient? = null
    private var activeLabelView: TextView? = null

    private var deleteIcon: ImageView? = null

    // Drags a location label around its parent; dropping it on the delete icon removes it
    private fun createLocationTouchListener(locationScaleDetector: ScaleGestureDetector): View.OnTouchListener {
        // These vars are captured by the returned listener, so each label that gets its own
        // listener tracks its own drag.
        var initialX = 0f
        var initialY = 0f
        var initialTouchX = 0f
        var initialTouchY = 0f
        var isDragging = false  // Initially false
        var deleteTriggered = false
        var wasOverDeleteArea = false
        var hasMoved = false  // Track if actual movement occurred

        return View.OnTouchListener { view, motionEvent ->
            locationScaleDetector.onTouchEvent(motionEvent)
            // While a pinch is in progress the event is consumed here, so scaling never also drags
            // the label.
            if (locationScaleDetector.isInProgress) return@OnTouchListener true

            when (motionEvent.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // Store initial state
                    initialX = view.x
                    initialY = view.y
                    initialTouchX = motionEvent.rawX
                    initialTouchY = motionEvent.rawY

                    // Reset tracking flags
                    isDragging = false
                    deleteTriggered = false
                    wasOverDeleteArea = false
                    hasMoved = false

                    activeLabel = null
                    // The delete icon and overlay appear on every down, even for taps. Up and
                    // cancel always hide them again through resetDeleteIcon.
                    deleteIcon?.visibility = View.VISIBLE
                    animateOverlay(true)

                    // Raising the view keeps the dragged label drawn above its siblings while it
                    // moves.
                    view.bringToFront()
                    view.parent?.requestLayout()
                    view.invalidate()
                    true
                }

                MotionEvent.ACTION_MOVE -> {
                    // After a delete, or once the view is detached, further moves are ignored
                    // until the next down resets the flags.
                    if (deleteTriggered || view.parent == null) return@OnTouchListener true

                    val dx = motionEvent.rawX - initialTouchX
                    val dy = motionEvent.rawY - initialTouchY

                    // Check if movement exceeds threshold
                    val moveThreshold = 10f
                    // Movement of 10px or less on either axis from the down point still counts as
                    // a tap. Once the threshold is crossed, the gesture stays a drag until the
                    // next down.
                    if (Math.abs(dx) > moveThreshold || Math.abs(dy) > moveThreshold) {
                        isDragging = true
                        hasMoved = true
                    }

                    // Only move if we're actually dragging
                    if (isDragging && view.parent != null) {
                        val parentView = view.parent as ViewGroup
                        val maxX = parentView.width - view.width.toFloat()
                        val maxY = parentView.height - view.height.toFloat()

                        // The bounds are sorted with minOf/maxOf because coerceIn throws when min
                        // exceeds max. A label wider than its parent makes maxX negative: a 400px
                        // view in a 300px parent gives -100, so the range becomes -100..0 instead
                        // of failing.
                        val newX = (initialX + dx).coerceIn(minOf(0f, maxX), maxOf(0f, maxX))
                        val newY = (initialY + dy).coerceIn(minOf(0f, maxY), maxOf(0f, maxY))

                        view.x = newX
                        view.y = newY

                        // Check if over delete area
                        val currentOverDeleteArea = updateDeleteIconState(view)
                        wasOverDeleteArea = currentOverDeleteArea
                    }
                    true
                }

                MotionEvent.ACTION_UP -> {
                    if (deleteTriggered || view.parent == null) {
                        resetDeleteIcon()
                        return@OnTouchListener true
                    }

                    // If the finger never passed the threshold, the gesture is delivered as a
                    // click, not a move or delete.
                    if (!deleteTriggered && !hasMoved) {
                        // This was a tap, not a drag
                        view.performClick()
                    } else if (isDragging) {
                        // Handle drag end
                        if (wasOverDeleteArea || updateDeleteIconState(view)) {
                            deleteTriggered = true
                            val tagId = view.tag as? Long
                            removeLabel(view, tagId)
                        } else {
                            // Save position if label exists in labels list
                            val tagId = view.tag as? Long
                            // Only labels found in labels by their Long tag keep their dropped
                            // position. For an unknown tag, the view moves but no model is
                            // updated.
                            val index = labels.indexOfFirst { it.textId == tagId }
                            if (index != -1) {
                                labels[index].xPosition = view.x
                                labels[index].yPosition = view.y
                            }
                        }
                    }

                    resetDeleteIcon()
                    isDragging = false
                    wasOverDeleteArea = false
                    hasMoved = false
                    true
                }

                MotionEvent.ACTION_CANCEL -> {
                    // A cancelled gesture restores the icon but saves no position, so labels keeps
                    // the previous coordinates.
                    resetDeleteIcon()
                    isDragging = false
                    wasOverDeleteArea = false
                    hasMoved = false
                    true
                }

                else -> false
            }
        }
    }

    // Cycles the location badge: translucent -> white background, white -> black, anything else -> translucent
    private fun toggleLocationColors(
        textData: TextData,
        pinIcon: ImageView,
        locationText: TextView,
        container: LinearLayout
    ) {
        // A missing backColor is treated as translucent black, so the first toggle goes to a white
        // background with black text.
        val currentBack = textData.backColor ?: Color.argb(128, 0, 0, 0)
        val translucentBlack = Color.argb(128, 0, 0, 0)
        var backColor = Color.BLACK
        var textColor = Color.WHITE
        if (currentBack == translucentBlack) {
            textColor = Color.BLACK
            backColor = Color.WHITE
        } else if (currentBack != Color.WHITE) {
            backColor = Color.argb(128, 0, 0, 0)
        }
        // The model is written before the views, so re-creating the label from textData reproduces
        // the current badge.
        textData.backColor = backColor
        textData.fontColor = textColor
        pinIcon.setColorFilter(textColor)
        locationText.setTextColor(textColor)
        val drawable = GradientDrawable()
        drawable.setColor(backColor)
        // The radius is 15dp in pixels: at density 2.0 it is 30px.
        drawable.cornerRadius = resources.displayMetrics.density * 15f
        container.background = drawable
    }

    private fun onLabelClick(textView: TextView, v: View) {
        selectLabel(textView)
    }

    private fun resetDeleteIcon() {
        deleteIcon?.apply {
            clearColorFilter()
            scaleX = 1f
            scaleY = 1f
            visibility = View.GONE
        }
        animateOverlay(false)
    }

    private fun onFontClick() = toggleEditingMode()
    private fun onMusicClick() = toggleItalic()
    private fun onUnderlineClick() = toggleUnderline()

    private fun showMusicDialog() {
        val dialog = SelectMusicDialog()
        // Once music has been chosen the dialog gets a fixed 30.0. Otherwise it gets endSeconds
        // minus durationSeconds, e.g. 20.0 - 5.0 = 15.0.
        val duration = if (musicUris.isNotEmpty()) 30.0 else endSeconds - durationSeconds
        dialog.setVideoDuration(duration)
        dialog.setListener(this)
        dialog.show(supportFragmentManager, "music_dialog")
    }

    private fun hideKeyboard() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(binding.textViewGetText.windowToken, 0)
    }

    private fun openNewTextEditor() {
        // The visible blackView means the editor is already open, so a second open is ignored.
        if (binding.blackView.visibility == View.VISIBLE) return

        // Setting isEditing makes openTextEditor take the new-text branch even when a label is
        // active.
        isEditing = true
        openTextEditor("", currentColor)
    }

    private fun openTextEditor(text: String, color: Int) {
        currentText = text
        if (activeLabelView != null && !isEditing) {
            labels.find { it.textId == (activeLabelView?.tag as? Long) }?.let { txtData ->
                selectedFont = txtData.font

                // After the color picker was dismissed, the color currently chosen is kept instead
                // of the label's stored one. The flag is consumed and cleared right after in both
                // branches.
                if (!colorPickerDismissed) {
                    currentColor = txtData.fontColor
                }

                // This maps the stored background to an index into alignmentIcons: no background
                // gives 2, colors[1] gives 1, any other gives 0. It needs colors, so
                // initColorsAndPlaces must have run first.
                alignIndex = when {
                    txtData.backColor == null -> 2
                    txtData.backColor == colors[1] -> 1
                    else -> 0
                }

                isBold = txtData.isBold
                isItalic = txtData.isItalic
                isUnderline = txtData.isUnderline
                isStrikethrough = txtData.hasOutline
            }
            colorPickerDismissed = false

            activeLabelView?.let {
                // textSize reads in pixels but the setter takes sp, so the value is divided by
                // scaledDensity to keep the same size.
                val sizeSp = it.textSize / resources.displayMetrics.scaledDensity
                binding.textViewGetText.textSize = sizeSp
            }

        } else {
            if (!colorPickerDismissed) {
                selectedFont = fontOptions[0]
                currentColor = colors[0]
                isBold = false
                isItalic = false
                isUnderline = false
                isStrikethrough = false
            }
            colorPickerDismissed = false

            // New text always starts at alignIndex 1, alignment 0 and 24sp, even when earlier
            // formatting was kept.
            alignIndex = 1
            alignment = 0
            binding.textViewGetText.textSize = 24f
        }

        binding.editBtnsStackView.visibility = View.GONE
        binding.blackView.visibility = View.VISIBLE
        binding.doneBtn.visibility = View.VISIBLE
        binding.textInputHeader.visibility = View.VISIBLE
        binding.textSizeSlider.visibility = View.VISIBLE
        binding.textViewGetText.visibility = View.VISIBLE
        binding.textFormatContainer.visibility = View.VISIBLE
        binding.optionsBottomBar.visibility = View.VISIBLE

        when {
            isFontPanelOpen -> {
                binding.fontRecyclerView.visibility = View.VISIBLE
                binding.textStyleRecyclerView.visibility = View.GONE
            }
            else -> {
                binding.fontRecyclerView.visibility = View.GONE
                binding.textStyleRecyclerView.visibility = View.VISIBLE
            }
        }

        binding.textViewGetText.setText(text)
        binding.textViewGetText.setTextColor(color)

        // Apply typeface with bold, italic, and font style
        val typeStyle = when {
            isBold && isItalic -> Typeface.BOLD_ITALIC
            isBold -> Typeface.BOLD
            isItalic -> Typeface.ITALIC
            else -> Typeface.NORMAL
        }
        binding.textViewGetText.setTypeface(loadTypeface(selectedFont.path), typeStyle)
        binding.textViewGetText.paint.isFakeBoldText = isBold
        // Both flags are set or cleared explicitly because this edit field is reused between edits
        // and would otherwise keep the last label's decoration.
        if (isUnderline) {
            binding.textViewGetText.paintFlags = binding.textViewGetText.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        } else {
            binding.textViewGetText.paintFlags = binding.textViewGetText.paintFlags and Paint.UNDERLINE_TEXT_FLAG.inv()
        }
        if (isStrikethrough) {
            binding.textViewGetText.paintFlags = binding.textViewGetText.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        } else {
            binding.textViewGetText.paintFlags = binding.textViewGetText.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
        }

        val density = resources.displayMetrics.scaledDensity
        val currentSp = binding.textViewGetText.textSize / density
        val minSp = 12f
        val maxSp = 72f
        // Text size is mapped linearly from 12..72sp onto 0..1. For example 24sp gives (24 - 12) /
        // 60 = 0.2, and sizes outside the range clamp to the ends.
        val sliderProgress = ((currentSp - minSp) / (maxSp - minSp)).coerceIn(0f, 1f)
        binding.textSizeSlider.setProgress(sliderProgress)

        applyColorStyle()

        // alignIndex and alignment must stay within 0..2 to index these three-item lists.
        binding.repeatButton.setImageResource(alignmentIcons[alignIndex])
        binding.favoriteButton.setImageResource(colorOptions[alignment])

        fitLabelToText()

        binding.textViewGetText.requestFocus()
        binding.textViewGetText.setSelection(binding.textViewGetText.text.length)
        showKeyboard()

        updateSaveButton()
    }

    /**
     * Returns the entered text and restores the edited label's visibility. The caller decides what
     * to do with an empty string.
     */
    private fun closeTextEditor(): String {
        activeLabelView?.visibility = View.VISIBLE
        binding.editBtnsStackView.visibility = View.VISIBLE
        binding.blackView.visibility = View.GONE
        binding.doneBtn.visibility = View.GONE
        binding.textInputHeader.visibility = View.GONE
        binding.textSizeSlider.visibility = View.GONE
        binding.textViewGetText.visibility = View.GONE
        binding.textFormatContainer.visibility = View.GONE
        binding.optionsBottomBar.visibility = View.GONE
        binding.fontRecyclerView.visibility = View.GONE
        hideKeyboard()

        return binding.textViewGetText.text.toString()
    }

    private fun initColorsAndPlaces() {
        colors = listOf(
            ContextCompat.getColor(this, ColorRes.color_1),
            ContextCompat.getColor(this, ColorRes.color_2),
            ContextCompat.getColor(this, ColorRes.color_3),
            ContextCompat.getColor(this, ColorRes.color_4),
            ContextCompat.getColor(this, ColorRes.color_5),
            ContextCompat.getColor(this, ColorRes.color_6),
            ContextCompat.getColor(this, ColorRes.color_7),
            ContextCompat.getColor(this, ColorRes.color_8),
            ContextCompat.getColor(this, ColorRes.color_9),
            ContextCompat.getColor(this, ColorRes.color_10),
            ContextCompat.getColor(this, ColorRes.color_11),
            ContextCompat.getColor(this, ColorRes.color_12),
            ContextCompat.getColor(this, ColorRes.color_13),
            ContextCompat.getColor(this, ColorRes.color_14),
            ContextCompat.getColor(this, ColorRes.color_15),
            ContextCompat.getColor(this, ColorRes.color_16),
            ContextCompat.getColor(this, ColorRes.color_17),
            ContextCompat.getColor(this, ColorRes.color_18),
            ContextCompat.getColor(this, ColorRes.color_19),
            ContextCompat.getColor(this, ColorRes.color_20),
            ContextCompat.getColor(this, ColorRes.color_21),
            ContextCompat.getColor(this, ColorRes.color_22),
            ContextCompat.getColor(this, ColorRes.color_23),
            ContextCompat.getColor(this, ColorRes.color_24),
            ContextCompat.getColor(this, ColorRes.color_25),
            ContextCompat.getColor(this, ColorRes.color_26),
            ContextCompat.getColor(this, ColorRes.color_27)
        )

        currentColor = colors[0]
        selectedFont = fontOptions[0]

        // Places must be initialized with the key before createClient is called.
        Places.initialize(applicationContext, getString(StringRes.places_api_key))
        placesClient = Places.createClient(this)
    }

    private fun addTextLabel(data: TextData) {
        val txtView = TextView(this).apply {
            id = View.generateViewId()
            tag = data.textId
            text = data.text

            // With a background set, the text color is derived from it by contrastingTextColor and
            // fontColor is not used.
            val contrastColor = data.backColor?.let { contrastingTextColor(it) } ?: data.fontColor
            setTextColor(contrastColor)
            textSize = data.fontSize
            val paddingH = (12 * resources.displayMetrics.density).toInt()
            val paddingV = (4 * resources.displayMetrics.density).toInt()
            setPadding(paddingH, paddingV, paddingH, paddingV)
            gravity = android.view.Gravity.CENTER
            isClickable = true
            isFocusable = true
            setSingleLine(false)
            maxLines = Int.MAX_VALUE
            setHorizontallyScrolling(false)
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                    android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
            typeface = loadTypeface(data.font.path)

            // Apply bold, italic, and font style
            val style = when {
                data.isBold && data.isItalic -> Typeface.BOLD_ITALIC
                data.isBold -> Typeface.BOLD
                data.isItalic -> Typeface.ITALIC
                else -> Typeface.NORMAL
            }
            setTypeface(typeface, style)
            paint.isFakeBoldText = data.isBold

            // Apply underline and strikethrough
            if (data.isUnderline) {
                paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
            }
            if (data.hasOutline) {
                paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            } else {
                paintFlags = paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
            }

            // Apply background color if set
            if (data.backColor != null) {
                setBackgroundColor(data.backColor!!)
                // Alpha applies to the whole view, text included, not only the background.
                alpha = 0.8f // Slight transparency
            }

            x = data.xPosition
            y = data.yPosition

            setOnClickListener { onLabelClick(this, it) }
        }

        val container = binding.labelsContainer
        val availableWidth = container.width
        // Leaves a 50px margin but never goes below 200px. An unlaid-out container with width 0
        // gives 200, and 1080 gives 1030.
        val maxWidth = (availableWidth - 50).coerceAtLeast(200)

        // Width wraps up to maxWidth and height is unconstrained, so long text wraps onto more
        // lines instead of being cut.
        txtView.measure(
            View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )

        val finalWidth = txtView.measuredWidth.coerceAtMost(maxWidth)
        val finalHeight = txtView.measuredHeight

        // The label gets the measured pixel size, not wrap_content.
        val params = FrameLayout.LayoutParams(finalWidth, finalHeight)
        txtView.layoutParams = params

        container.addView(txtView)
        setupLabelTouch(txtView)
    }

    private fun onCancelClick() = toggleFontPanel()
    private fun onDoneClick() = toggleStrikeThrough()
    private fun onTextStyleClick() = toggleTextStyles()
    private fun handleIncomingIntent() {
        val intent = intent
        if (intent != null) {
            // A missing extra reads as false, so any intent without it is treated as video.
            val isPhotoMode = intent.getBooleanExtra("needToShowPhotos", false)
            if (isPhotoMode) {
                loadPhotosFromIntent(intent)
            } else {
                loadVideoFromIntent(intent)
            }
        } else {
            // Without an intent there is nothing to edit, so the screen reports an error and
            // closes.
            showErrorAndFinish("No intent data found")
        }
    }
}
