/*
 * Draws a two-thumb slider over a 0..100 percentage scale: a full inactive track, an active
 * segment between two white shadowed circles, and a ring around each thumb that takes the active
 * colour while that thumb is dragged. Setting minValue or maxValue clamps it, recomputes the
 * cached thumb x positions in updateThumbPositions and redraws; onSizeChanged recomputes them once
 * the width is known. Touch handling picks a thumb on DOWN, turns each MOVE's x into a percentage
 * assigned through the same setters, and clears both drag flags on UP or CANCEL.
 */
package com.example.purestatusapp.utility

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.example.purestatusapp.R
import kotlin.math.abs

class RangeSeekBar @JvmOverloads constructor(
    context: Context,
    set: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, set, defStyleAttr) {

    interface OnRangeSeekBarListener

    var minValue: Int = 0
        set(value) {
            // Kept between 0 and the current maxValue; an unchanged result skips the recompute and
            // redraw.
            val newValue = value.coerceIn(0, maxValue)
            if (field != newValue) {
                field = newValue
                updateThumbPositions()
                invalidate()
            }
        }

    var maxValue: Int = 100
        set(value) {
            // The upper bound is fixed at 100, so values stay percentages whatever rangeMax holds.
            val newValue = value.coerceIn(minValue, 100)
            if (field != newValue) {
                field = newValue
                updateThumbPositions()
                invalidate()
            }
        }

    var rangeMax: Int = 100
        set(value) {
            // Lowers min and max through their setters when they exceed the new value.
            field = value
            minValue = minValue.coerceAtMost(value)
            maxValue = maxValue.coerceAtMost(value)
            updateThumbPositions()
            invalidate()
        }

    /**
     * Cached pixel centres of the thumbs, read by onDraw and by touch hit-testing; they stay 0
     * until the view has a width.
     */
    private var minThumbX = 0f
    private var maxThumbX = 0f
    private var draggingMin = false
    private var draggingMax = false

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.slider_inactive_track_color)
        strokeWidth = 4f
        style = Paint.Style.FILL
    }

    private val selectedTrackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.slider_active_track_color)
        strokeWidth = 4f
    }

    private val thumbPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        setShadowLayer(8f, 0f, 2f, Color.BLACK)
    }

    /**
     * Plain pixels, not scaled by density; the track is inset by the radius at both ends.
     */
    private val thumbRadius = 25f
    private val trackPadding = 6f

    init {
        // Software layer so the shadow layer set on thumbPaint is applied to the drawn circles.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
    }

    /**
     * Maps a percentage to x across the width left after padding and one thumb diameter. Example:
     * width 450, no padding, radius 25 gives 400px; minValue 25 puts the thumb at 100 + 25 = 125.
     */
    private fun updateThumbPositions() {
        if (width == 0) return
        val drawableWidth = width - paddingLeft - paddingRight - (thumbRadius * 2)
        if (drawableWidth > 0) {
            minThumbX = paddingLeft.toFloat() + (minValue.toFloat() / 100f) * drawableWidth + thumbRadius
            maxThumbX = paddingLeft.toFloat() + (maxValue.toFloat() / 100f) * drawableWidth + thumbRadius
        }
    }

    private val trackY: Float
        get() = height / 2f

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (width == 0 || height == 0) return
        val startX = paddingLeft.toFloat() + thumbRadius
        val endX = width - paddingRight - thumbRadius
        canvas.drawLine(startX, trackY, endX, trackY, trackPaint)
        canvas.drawLine(minThumbX, trackY, maxThumbX, trackY, selectedTrackPaint)
        canvas.drawCircle(minThumbX, trackY, thumbRadius, thumbPaint)
        canvas.drawCircle(maxThumbX, trackY, thumbRadius, thumbPaint)
        // The rings reuse trackPaint, switched to STROKE here and set back to the track's FILL,
        // colour and width at the end.
        trackPaint.color = if (draggingMin) ContextCompat.getColor(context, R.color.slider_active_track_color) else Color.WHITE
        trackPaint.style = Paint.Style.STROKE
        trackPaint.strokeWidth = 3f
        canvas.drawCircle(minThumbX, trackY, thumbRadius, trackPaint)
        trackPaint.color = if (draggingMax) ContextCompat.getColor(context, R.color.slider_active_track_color) else Color.WHITE
        canvas.drawCircle(maxThumbX, trackY, thumbRadius, trackPaint)
        trackPaint.style = Paint.Style.FILL
        trackPaint.color = ContextCompat.getColor(context, R.color.slider_inactive_track_color)
        trackPaint.strokeWidth = 4f
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateThumbPositions()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        val touchX = event.x
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // The hit area reaches twice the radius on each side; the min thumb is tested
                // first, so it wins where the two areas overlap.
                if (abs(touchX - minThumbX) <= thumbRadius * 2) {
                    draggingMin = true
                    return true
                } else if (abs(touchX - maxThumbX) <= thumbRadius * 2) {
                    draggingMax = true
                    return true
                }
            }
            MotionEvent.ACTION_MOVE -> {
                val drawableWidth = width - paddingLeft - paddingRight - (thumbRadius * 2)
                if (drawableWidth <= 0) return super.onTouchEvent(event)

                if (draggingMin) {
                    val relativeTouch = touchX - paddingLeft - thumbRadius
                    // Example: drawableWidth 400, no padding, touch at x 125 gives 100/400 of 100,
                    // so 25, capped at maxValue.
                    val newMin = ((relativeTouch / drawableWidth) * 100).coerceIn(0f, maxValue.toFloat()).toInt()
                    if (newMin != minValue) {
                        minValue = newMin
                    }
                    return true
                } else if (draggingMax) {
                    val relativeTouch = touchX - paddingLeft - thumbRadius
                    // While dragging, max is kept at least 5 above min, and at most 100 when min
                    // is above 95.
                    val newMax = ((relativeTouch / drawableWidth) * 100).coerceIn(minOf(minValue + 5f, 100f), 100f).toInt()
                    if (newMax != maxValue) {
                        maxValue = newMax
                    }
                    return true
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Redraws so both rings return to white once the drag ends.
                if (draggingMin || draggingMax) {
                    draggingMin = false
                    draggingMax = false
                    invalidate()
                    return true
                }
            }
        }
        // Touches that grab no thumb fall through to View's default handling.
        return super.onTouchEvent(event)
    }

    fun setOnRangeSeekBarChangeListener(listener: OnRangeSeekBarListener) {
    }
}
