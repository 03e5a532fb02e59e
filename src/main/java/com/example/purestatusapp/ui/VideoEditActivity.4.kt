package com.example.purestatusapp.ui

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView

import ui.adapters.TextStyleAdapter
import com.example.purestatusapp.localehelper.LocaleAwareCompatActivity
import ui.binding.MainScreenBinding
import app.editor.Font
import app.editor.TextData
import app.music.SelectMusicDialog

class VideoEditActivity : LocaleAwareCompatActivity(), SelectMusicDialog.SelectionListener {

    internal lateinit var binding: MainScreenBinding

    private var videoView: VideoView? = null

    private var mediaPlayer: MediaPlayer? = null
    private var deleteIcon: ImageView? = null
    private var dragging = false
    private var activeLabelView: TextView? = null
    private var isEditing = false
    private var savedText = ""
    private var labelView: TextView? = null
    private var audioEnabled = true

    // text labels placed on the video
    internal val labels = ArrayList<TextData>()

    // color picker state
    private lateinit var colors: List<Int>
    private var currentColor: Int = 0
    private var flipped = false
    private var colorPickerDismissed = false

    // font state
    private var fontStyle = 3 // starting from 3
    private var alignment = 0 // 0=center,1=start,2=end
    private var alignIndex = 0 // 0=current color background,1=second palette color background,2=no background
    private lateinit var textStyleAdapter: TextStyleAdapter

    // text style toggles
    private var isFontPanelOpen = false
    private var isBold = false
    private var isItalic = false
    private var isUnderline = false
    private var isStrikethrough = false

    // selected font entry
    private var selectedFont: Font = fontOptions[0]

    /**
     * Forwards to onTrimClicked; the view argument is not used.
     */
    private fun onUndoClick(activity: VideoEditActivity, view: View) {
        activity.onTrimClicked()
    }

    private fun updateDeleteIconState(label: View): Boolean {
        deleteIcon?.let { icon ->
            try {
                // A detached view has no meaningful screen position, so it never counts as
                // overlapping.
                if (!icon.isAttachedToWindow || !label.isAttachedToWindow) return false
                val deleteLocation = IntArray(2)
                icon.getLocationOnScreen(deleteLocation)
                val deleteRect =
                    Rect(
                        deleteLocation[0],
                        deleteLocation[1],
                        deleteLocation[0] + icon.width,
                        deleteLocation[1] + icon.height
                    )
                val labelLocation = IntArray(2)
                label.getLocationOnScreen(labelLocation)
                val labelRect =
                    Rect(
                        labelLocation[0],
                        labelLocation[1],
                        labelLocation[0] + label.width,
                        labelLocation[1] + label.height
                    )
                // Both rects are in screen coordinates, so views under different parents can be
                // compared.
                val overlaps = Rect.intersects(labelRect, deleteRect)

                // apply the delete feedback on the UI thread
                Handler(Looper.getMainLooper()).post {
                    applyDeleteIconState(overlaps, icon, label)
                }

                return overlaps
            } catch (e: Exception) {
                Log.e("VideoEditActivity", "Error in updateDeleteIconState: ${e.message}")
                return false
            }
        }
        return false
    }

    private fun applyDeleteIconState(overlapping: Boolean, icon: ImageView, label: View) {
        if (overlapping) {
            icon.setColorFilter(Color.RED)
            icon.scaleX = 1.3f
            icon.scaleY = 1.3f
            // Only TextView labels are dimmed while over the delete icon.
            if (label is TextView) label.alpha = 0.5f
        } else {
            icon.clearColorFilter()
            icon.scaleX = 1f
            icon.scaleY = 1f
            if (label is TextView) label.alpha = 1f
        }
    }

    private fun centerColorPicker(activity: VideoEditActivity) {
        val viewBinding = activity.binding
        viewBinding.colorPickerView.x = (viewBinding.root.width - viewBinding.colorPickerView.width) / 2f
        viewBinding.colorPickerView.y = (viewBinding.root.height - viewBinding.colorPickerView.height) / 2f
    }

    private fun onNudgeClick(activity: VideoEditActivity, view: View) {
        activity.toggleAudio()
    }

    /**
     * The first call swaps the style list for the font list. Later calls go to enterEditMode,
     * because the flag is not reset here.
     */
    private fun toggleTextStyles() {
        if (!isFontPanelOpen) {
            isFontPanelOpen = true
            binding.textStyleRecyclerView.visibility = View.GONE
            binding.fontRecyclerView.visibility = View.VISIBLE
        } else {
            enterEditMode()
        }
    }

    private fun onStyleClick(activity: VideoEditActivity, view: View) {
        activity.addEmptyLabel()
    }

    private fun updateOverlayText(text: String) {
        activeLabelView?.let { tv ->
            val spacingX = tv.x
            val spacingY = tv.y
            tv.text = text
            val style =
                when {
                    isBold && isItalic -> Typeface.BOLD_ITALIC
                    isBold -> Typeface.BOLD
                    isItalic -> Typeface.ITALIC
                    else -> Typeface.NORMAL
                }
            tv.setTypeface(binding.textInput.typeface, style)
            // Fake bold keeps text looking bold even when the typeface has no bold face.
            tv.paint.isFakeBoldText = isBold
            if (isUnderline) tv.paintFlags = tv.paintFlags or Paint.UNDERLINE_TEXT_FLAG
            else tv.paintFlags = tv.paintFlags and Paint.UNDERLINE_TEXT_FLAG.inv()
            if (isStrikethrough) tv.paintFlags = tv.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            else tv.paintFlags = tv.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
            // textSize reads in pixels but the setter takes sp, so divide by scaledDensity. For
            // example, 48 px at 3.0 gives 16 sp.
            val size = (binding.textInput.textSize / resources.displayMetrics.scaledDensity).toFloat()
            tv.textSize = size
            // alignIndex picks the background: 1 uses the second palette colour, 0 the current
            // colour, anything else none. colors needs at least two entries.
            val bgColor = if (alignIndex == 1) colors[1] else if (alignIndex == 0) currentColor else Color.TRANSPARENT
            // On a coloured background the text takes a contrasting colour; without one it uses
            // the picked colour directly.
            if (bgColor != Color.TRANSPARENT) {
                tv.setTextColor(contrastingTextColor(bgColor))
            } else {
                tv.setTextColor(currentColor)
            }
            if (bgColor != Color.TRANSPARENT) {
                val bg = GradientDrawable().apply {
                    setColor(bgColor)
                    // 15 dp corner radius converted to pixels.
                    cornerRadius = 15f * resources.displayMetrics.density
                }
                tv.background = bg
                // Alpha applies to the whole view, so the text is also drawn at 80%.
                tv.alpha = 0.8f
            } else {
                tv.setBackgroundColor(Color.TRANSPARENT)
                tv.alpha = 1f
            }
            tv.gravity =
                when (alignment) {
                    1 -> Gravity.START or Gravity.CENTER_VERTICAL
                    2 -> Gravity.END or Gravity.CENTER_VERTICAL
                    else -> Gravity.CENTER
                }
            // Width limit is the container width minus 50 px, but never below 200 px. For example,
            // 1080 gives 1030, and an unlaid-out container (width 0) gives 200.
            val maxWidth = (binding.labelsContainer.width - 50).coerceAtLeast(200)
            tv.measure(
                View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            )
            val measuredWidth = tv.measuredWidth.coerceAtMost(maxWidth)
            val measuredHeight = tv.measuredHeight
            val lp = tv.layoutParams as? FrameLayout.LayoutParams
            lp?.width = measuredWidth
            lp?.height = measuredHeight
            tv.layoutParams = lp
            // If the label grew, it shifts back by half the growth so it stays centred on its old
            // spot. For example, width 200 to 260 moves x left by 30.
            if (measuredWidth > tv.width || measuredHeight > tv.height) {
                tv.x = spacingX - (measuredWidth - tv.width) / 2f
                tv.y = spacingY - (measuredHeight - tv.height) / 2f
            } else {
                tv.x = spacingX
                tv.y = spacingY
            }
            val maxX = (binding.labelsContainer.width - measuredWidth).toFloat()
            val maxY = (binding.labelsContainer.height - measuredHeight).toFloat()
            // When the label is wider than the container, maxX is negative. Taking min and max
            // keeps the coerceIn range valid. For example, a 300 px container and a 350 px label
            // give the range -50..0.
            tv.x = tv.x.coerceIn(Math.min(0f, maxX), Math.max(0f, maxX))
            tv.y = tv.y.coerceIn(Math.min(0f, maxY), Math.max(0f, maxY))
            // Labels are matched to their view by the Long tag. If no entry matches, only the view
            // is restyled and the labels list is left unchanged.
            val tag = tv.tag as? Long ?: null
            val idx = labels.indexOfFirst { it.textId == tag }
            if (idx != -1) {
                labels[idx].text = text
                labels[idx].font = selectedFont
                labels[idx].fontSize = size
                labels[idx].fontColor = currentColor
                labels[idx].backColor = if (bgColor != Color.TRANSPARENT) bgColor else null
                labels[idx].xPosition = tv.x
                labels[idx].yPosition = tv.y
                labels[idx].bold = isBold
                labels[idx].isItalic = isItalic
                labels[idx].underline = isUnderline
                labels[idx].hasOutline = isStrikethrough
            }
            tv.requestLayout()
        }
    }

    private fun selectColor(index: Int) {
        currentColor = colors[index]
        binding.textInput.setTextColor(currentColor)
        applyColorStyle()
        binding.colorPreview.setBackgroundColor(currentColor)
        // An existing label is restyled live only outside edit mode; otherwise the change waits
        // for commit.
        if (activeLabelView != null && !isEditing) {
            val currentText = binding.textInput.text.toString()
            updateOverlayText(currentText)
        }
    }

    private fun onAlignClick2(activity: VideoEditActivity, view: View) {
        activity.pausePlayback()
    }

    private fun applyAlignment() {
        binding.textInput.gravity =
            when (alignment) {
                1 -> Gravity.START or Gravity.CENTER_VERTICAL
                2 -> Gravity.END or Gravity.CENTER_VERTICAL
                else -> Gravity.CENTER
            }
        fitLabelToText()
    }

    private fun commitTextEdit() {
        val text = binding.textInput.text.toString()
        activeLabelView?.visibility = View.VISIBLE
        // Empty text neither adds nor updates a label, but a hidden active label is still made
        // visible again.
        if (text.isNotEmpty()) {
            // With no active label, or while editing, the text becomes a new label.
            if (activeLabelView != null && !isEditing) {
                updateOverlayText(text)
            } else addLabel(text)
        }
        closeTextEditor()
        // Cleared after closeTextEditor so the editor closes while the label is still active.
        activeLabelView = null
        isEditing = false
    }

    private fun onDoneClick2(activity: VideoEditActivity, view: View) {
        activity.commitTextEdit()
    }

    private fun applyColorStyle() {
        val et = binding.textInput
        when (alignIndex) {
            0 -> {
                et.setTextColor(contrastingTextColor(currentColor))
                et.alpha = 0.8f
                val bg = GradientDrawable().apply {
                    setColor(currentColor)
                    cornerRadius = 15f * et.resources.displayMetrics.density
                }
                et.background = bg
            }

            1 -> {
                et.setTextColor(contrastingTextColor(colors[1]))
                et.alpha = 0.8f
                val bg = GradientDrawable().apply {
                    setColor(colors[1])
                    cornerRadius = 15f * et.resources.displayMetrics.density
                }
                et.background = bg
            }

            2 -> {
                et.setBackgroundColor(Color.TRANSPARENT)
                et.setTextColor(currentColor)
                et.alpha = 1f
                et.background = null
            }
        }
        fitLabelToText()
    }

    private fun selectFont(index: Int) {
        selectedFont = fontOptions[index]
        // Keeps fontStyle offset by 3 from the font index.
        fontStyle = index + 3
        val style =
            when {
                isBold && isItalic -> Typeface.BOLD_ITALIC
                isBold -> Typeface.BOLD
                isItalic -> Typeface.ITALIC
                else -> Typeface.NORMAL
            }
        binding.textInput.setTypeface(loadTypeface(selectedFont.path), style)
        binding.textInput.paint.isFakeBoldText = isBold
        textStyleAdapter.selectPosition(index)
        fitLabelToText()
        if (activeLabelView != null && !isEditing) {
            val currentText = binding.textInput.text.toString()
            updateOverlayText(currentText)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupColorPicker() {
        var isColorPicked = false
        val activity = this
        val listener =
            View.OnTouchListener { _, motionEvent ->
                when (motionEvent.action) {
                    MotionEvent.ACTION_DOWN -> {
                        isColorPicked = false
                        activity.binding.colorPickerView.bringToFront()
                    }

                    MotionEvent.ACTION_MOVE -> {
                        val x = motionEvent.rawX
                        val y = motionEvent.rawY
                        val parentView = activity.binding.colorPickerView.parent as View
                        val parentLocation = IntArray(2)
                        parentView.getLocationOnScreen(parentLocation)
                        // Centres the picker on the finger, in the parent's coordinates.
                        activity.binding.colorPickerView.x =
                            x - parentLocation[0] - activity.binding.colorPickerView.width / 2f
                        activity.binding.colorPickerView.y =
                            y - parentLocation[1] - activity.binding.colorPickerView.height / 2f
                        if (activity.binding.videoImg.visibility == View.VISIBLE &&
                            activity.binding.videoImg.drawable != null
                        ) {
                            try {
                                // A drawable that is not a BitmapDrawable throws here; the catch
                                // logs it and the drag carries on.
                                val bitmap =
                                    (activity.binding.videoImg.drawable as BitmapDrawable).bitmap
                                val imageViewLoc = IntArray(2)
                                activity.binding.videoImg.getLocationOnScreen(imageViewLoc)
                                val pointX = x - imageViewLoc[0]
                                val pointY = y - imageViewLoc[1]
                                // map the touch point from view coordinates into bitmap coordinates
                                val matrix = Matrix()
                                // The inverted image matrix maps view coordinates to bitmap
                                // pixels, undoing the ImageView's scaling. For example, a bitmap
                                // shown at half scale maps view x 100 to pixel 200. If the matrix
                                // can't be inverted, no colour is picked.
                                if (activity.binding.videoImg.imageMatrix.invert(matrix)) {
                                    val pts = floatArrayOf(pointX, pointY)
                                    matrix.mapPoints(pts)
                                    val bitmapX = pts[0].toInt()
                                    val bitmapY = pts[1].toInt()
                                    // Touches outside the bitmap, such as empty space around a
                                    // scaled image, pick nothing.
                                    if (
                                        bitmapX >= 0 &&
                                        bitmapX < bitmap.width &&
                                        bitmapY >= 0 &&
                                        bitmapY < bitmap.height
                                    ) {
                                        val color = bitmap.getPixel(bitmapX, bitmapY)
                                        activity.binding.colorPickerView.setBackgroundColor(color)
                                        currentColor = color
                                        activity.binding.textInput.setTextColor(color)
                                        activity.binding.colorPreview.setBackgroundColor(color)
                                        isColorPicked = true
                                    }
                                }
                            } catch (e: Exception) {
                                Log.e(
                                    "VideoEditActivity",
                                    "Error getting pixel color: ${e.message}"
                                )
                            }
                        }
                    }

                    MotionEvent.ACTION_UP,
                    MotionEvent.ACTION_CANCEL -> {
                        activity.binding.colorPickerView.visibility = View.GONE
                        activity.binding.videoImg.visibility = View.GONE

                        // restore the label that was being edited
                        activity.activeLabelView = activity.labelView
                        // Restores the label and edit mode that were in effect before the picker
                        // was shown.
                        activity.isEditing = activity.flipped

                        // Open the text editor with the current color
                        activity.colorPickerDismissed = true
                        activity.openTextEditor(activity.savedText, activity.currentColor)

                        // resume playback
                        activity.videoView?.start()
                    }

                    else -> return@OnTouchListener false
                }
                // Returning true consumes the gesture, so MOVE and UP keep arriving. Other actions
                // return false.
                true
            }
        activity.binding.colorPickerView.setOnTouchListener(listener)
        // The same listener is on the frame image, so a drag that starts there also picks colours.
        activity.binding.videoImg.setOnTouchListener(listener)
    }

    private fun applyTextSize(progress: Float) {
        // progress 0 gives 12 sp and 1 gives 72; 0.5 gives 42.
        val size = progress * 60f + 12f
        binding.textInput.textSize = size
        fitLabelToText()
        if (activeLabelView != null && !isEditing) {
            val currentText = binding.textInput.text.toString()
            updateOverlayText(currentText)
        }
    }

    private fun toggleItalic() {
        isItalic = !isItalic
        applyTextStyle()
    }
}
