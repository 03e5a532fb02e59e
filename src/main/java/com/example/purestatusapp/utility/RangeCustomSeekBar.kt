/*
 * Draws a horizontal strip of bars with fixed pseudo-random heights, paints the bars lying between
 * two handle values with a gradient, frames that selection with one rounded rectangle, and can
 * overlay a playback marker. Values are integers in rangeMin..rangeMax, mapped linearly onto a
 * track inset from the padding by thumbWidth. onDraw, onTouchEvent and findTouchedThumb each
 * recompute the same pixel positions from the current values rather than caching them. A touch
 * grabs a handle or the middle of the selection, and each move turns horizontal pixel travel into
 * whole value steps, reported to the listener with isFromUser true. fixedSpan makes either handle
 * shift the whole window, and maxSpan caps its width.
 */
package com.example.purestatusapp.utility

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

class RangeCustomSeekBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val trackColor = Color.parseColor("#80FFFFFF") // Translucent white
    private val thumbStrokeColor = Color.parseColor("#FFFFFF") // Opaque white for thumb
    private val gradientStartColor = Color.parseColor("#FF0050")
    private val gradientEndColor = Color.parseColor("#FF8C00")
    /**
     * Sizes are scaled by display density once, at construction; each bar takes tickWidth plus
     * tickGap, so one bar per 6dp of track.
     */
    private val tickWidth = dpToPx(3f)
    private val tickGap = dpToPx(3f)
    /**
     * thumbWidth insets the track at both ends and sets how far the frame and grip lines reach
     * past each handle position.
     */
    private val thumbWidth = dpToPx(12f)
    private val thumbStrokeWidth = dpToPx(3f)
    /**
     * A DOWN within this distance of a handle's x grabs that handle (see findTouchedThumb).
     */
    private val thumbTouchRadius = dpToPx(30f)


    private val tickPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = trackColor
        strokeWidth = tickWidth
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }

    /**
     * Takes its colour from the shader set in onSizeChanged, not from a colour field.
     */
    private val selectedTickPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = tickWidth
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }

    private val thumbStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = thumbStrokeColor
        style = Paint.Style.STROKE
        strokeWidth = thumbStrokeWidth
        strokeJoin = Paint.Join.ROUND
    }

    private val thumbFillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#33FFFFFF")
        style = Paint.Style.FILL
    }

    private fun dpToPx(dp: Float): Float {
        return dp * resources.displayMetrics.density
    }

    /**
     * Bounds of the value scale that is mapped onto the track; the setters and the drag code keep
     * minValue and maxValue inside them.
     */
    private var rangeMin = 0
    private var rangeMax = 100

    /**
     * Ends of the selected window. Outside code can change them only through the setters below,
     * which clamp and redraw but never call the listener.
     */
    var minValue = 0
        private set
    var maxValue = 100
        private set


    /**
     * Which part the current gesture holds; null means no drag is in progress, and MOVE events are
     * then refused.
     */
    private var pressedThumb: Thumb? = null
    /**
     * The x at which the last value change was applied. It advances only when a move changes a
     * value, so movements smaller than one step add up across events.
     */
    private var lastTouchX = 0f

    enum class Thumb {
        MIN, MAX, CENTER,
    }

    private var listener: OnRangeSeekBarChangeListener? = null

    interface OnRangeSeekBarChangeListener {
        fun onRangeChanged(rangeSeekBar: RangeCustomSeekBar, minValue: Int, maxValue: Int, isFromUser: Boolean)
        fun onStartTrackingTouch(rangeSeekBar: RangeCustomSeekBar)
        fun onStopTrackingTouch(rangeSeekBar: RangeCustomSeekBar)
    }

    fun setOnRangeSeekBarChangeListener(listener: OnRangeSeekBarChangeListener) {
        this.listener = listener
    }

    /**
     * Clamps the current values into the new bounds but does not reapply maxSpan or fixedSpan.
     * Example: with values 20..90, setRange(0, 60) gives 20..60.
     */
    fun setRange(min: Int, max: Int) {
        this.rangeMin = min
        this.rangeMax = max

        this.minValue = minValue.coerceIn(min, max)
        this.maxValue = maxValue.coerceIn(min, max)

        invalidate()
    }

    /**
     * The lower limit is rangeMin and the upper limit is the current maxValue, so min never passes
     * max.
     */
    fun setMinValue(value: Int) {
        val newValue = value.coerceIn(rangeMin, maxValue)
        if (this.minValue != newValue) {
            this.minValue = newValue
            invalidate()
        }
    }

    private var maxSpan: Int? = null

    /**
     * Only stored here; later setMaxValue calls and drags enforce it, but the current values are
     * not changed.
     */
    fun setMaxSpan(span: Int) {
        maxSpan = span
    }

    /**
     * Clamps to minValue..rangeMax, then pulls back to minValue + maxSpan if the window is wider.
     * Example: min 10, maxSpan 30, value 70 gives 40.
     */
    fun setMaxValue(value: Int) {
        var newValue = value.coerceIn(minValue, rangeMax)
        maxSpan?.let { maxSpan ->
            if (newValue - minValue > maxSpan) {
                newValue = minValue + maxSpan
            }
        }
        if (this.maxValue != newValue) {
            this.maxValue = newValue
            invalidate()
        }
    }

    private var currentPlaybackPosition: Int? = null

    /**
     * null hides the marker; a position outside rangeMin..rangeMax is stored but not drawn.
     */
    fun setCurrentPlaybackPosition(position: Int?) {
        this.currentPlaybackPosition = position
        invalidate()
    }

    private var fixedSpan: Int? = null

    /**
     * Keeps minValue where it is when it can and slides the window left if max would overflow.
     * Example: range 0..100, min 80, span 30 gives max 100 and min 70. The listener is not called.
     */
    fun setFixedSpan(span: Int) {
        fixedSpan = span
        if ((maxValue - minValue) != span) {
            maxValue = (minValue + span).coerceAtMost(rangeMax) // Ensure max does not exceed the range
            minValue = maxValue - span
            invalidate()
        }
    }

    /**
     * Height defaults to 60dp and is capped by an AT_MOST limit; width always takes the size from
     * the spec.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val desiredHeight = dpToPx(60f).toInt()
        val height = when (MeasureSpec.getMode(heightMeasureSpec)) {
            MeasureSpec.EXACTLY -> MeasureSpec.getSize(heightMeasureSpec)
            MeasureSpec.AT_MOST -> desiredHeight.coerceAtMost(MeasureSpec.getSize(heightMeasureSpec))
            else -> desiredHeight
        }
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height)
    }

    /**
     * The gradient spans the full view width, so a selected bar's colour depends on its x in the
     * view, not on its place within the selection. It is rebuilt on each size change because its
     * end point is the width.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // This ensures the gradient is updated when the view's size is known
        selectedTickPaint.shader = LinearGradient(
            0f, 0f, w.toFloat(), 0f,
            intArrayOf(gradientStartColor, gradientEndColor),
            null, Shader.TileMode.CLAMP
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val width = width
        val paddingLeft = paddingLeft
        val paddingRight = paddingRight
        val trackLeft = paddingLeft + thumbWidth
        val trackRight = width - paddingRight - thumbWidth
        val availableWidth = trackRight - trackLeft

        // Value-to-pixel mapping, shared with onTouchEvent and findTouchedThumb. Example: range
        // 0..100, availableWidth 500px, minValue 20 gives trackLeft + 100.
        val minX = trackLeft + (minValue - rangeMin) * availableWidth / (rangeMax - rangeMin)
        val maxX = trackLeft + (maxValue - rangeMin) * availableWidth / (rangeMax - rangeMin)

        val centerY = height / 2f
        val maxShapeHeight = height * 0.7f
        val minShapeHeight = height * 0.15f

        // Bars are packed at a 6dp pitch; any leftover width smaller than one pitch stays empty on
        // the right.
        val numBars = (availableWidth / (tickWidth + tickGap)).toInt()
        for (i in 0 until numBars) {
            val x = trackLeft + i * (tickWidth + tickGap) + (tickWidth / 2)
            // Height depends only on the bar index, so the pattern is the same on every draw.
            // Example for bar 0: sin 0 is 0, so the height is 0.15h times 0.9, that is 0.135h,
            // plus 0.07h for an even index, giving 0.205h of the view height h.
            val waveFactor = abs(sin(i * 13.7) * cos(i * 4.3)).toFloat()
            var barHeight = minShapeHeight + (maxShapeHeight - minShapeHeight) * waveFactor
            barHeight *= 0.9f
            if (i % 2 == 0) {
                barHeight += maxShapeHeight * 0.1f
            }

            // This condition checks if a bar is within the selected range.
            // When selected, it applies our custom gradient (selectedTickPaint).
            // Otherwise, it applies the default non-selected color (tickPaint).
            val paintToUse = if (x in minX..maxX) selectedTickPaint else tickPaint
            canvas.drawLine(x, centerY - barHeight / 2, x, centerY + barHeight / 2, paintToUse)
        }

        // The frame reaches 4dp beyond the tallest possible bar and half a thumbWidth beyond each
        // handle, so it still has width when min equals max.
        val thumbTop = centerY - (maxShapeHeight / 2) - dpToPx(4f)
        val thumbBottom = centerY + (maxShapeHeight / 2) + dpToPx(4f)
        // One frame spanning both handles
        val selectionRect = RectF(minX - thumbWidth / 2, thumbTop, maxX + thumbWidth / 2, thumbBottom)

        canvas.drawRoundRect(selectionRect, dpToPx(8f), dpToPx(8f), thumbFillPaint)
        canvas.drawRoundRect(selectionRect, dpToPx(8f), dpToPx(8f), thumbStrokePaint)

        // Grip lines sit a quarter thumbWidth outside each handle position and are inset 10dp from
        // the frame's top and bottom.
        val pillTop = thumbTop + dpToPx(10f)
        val pillBottom = thumbBottom - dpToPx(10f)
        val pillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.GRAY; strokeWidth = dpToPx(2f); strokeCap = Paint.Cap.ROUND }
        canvas.drawLine(minX - thumbWidth / 4, pillTop, minX - thumbWidth / 4, pillBottom, pillPaint)
        canvas.drawLine(maxX + thumbWidth / 4, pillTop, maxX + thumbWidth / 4, pillBottom, pillPaint)
        // The marker line reaches 6dp above and below the tallest bar, 2dp past the frame edges.
        currentPlaybackPosition?.let { playbackPos ->
            if (playbackPos in rangeMin..rangeMax) {
                val playbackX =
                    trackLeft + (playbackPos - rangeMin).toFloat() / (rangeMax - rangeMin) * availableWidth
                val playbackTrackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = Color.WHITE
                    strokeWidth = dpToPx(2f)
                    strokeCap = Paint.Cap.ROUND
                    setShadowLayer(4f, 0f, 0f, Color.BLACK)
                }
                canvas.drawLine(
                    playbackX,
                    centerY - (maxShapeHeight / 2) - dpToPx(6f),
                    playbackX,
                    centerY + (maxShapeHeight / 2) + dpToPx(6f),
                    playbackTrackPaint
                )
            }
        }

    }

    /**
     * Track bounds are recomputed on each event from the current width and padding, the same way
     * onDraw computes them.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val width = width
        val paddingLeft = paddingLeft
        val paddingRight = paddingRight
        val trackLeft = paddingLeft + thumbWidth
        val trackRight = width - paddingRight - thumbWidth
        val availableWidth = trackRight - trackLeft

        when (event.action) {
            // A handle within thumbTouchRadius takes priority; otherwise a touch inside the
            // selection grabs the whole window as CENTER. requestDisallowInterceptTouchEvent keeps
            // a scrolling parent from taking over the drag.
            MotionEvent.ACTION_DOWN -> {
                val touchedThumb = findTouchedThumb(event.x, trackLeft, trackRight)
                if (touchedThumb != null) {
                    pressedThumb = touchedThumb
                    lastTouchX = event.x
                    listener?.onStartTrackingTouch(this@RangeCustomSeekBar)
                    parent.requestDisallowInterceptTouchEvent(true)
                    invalidate()
                    return true
                } else {
                    val minX = trackLeft + (minValue - rangeMin) * availableWidth / (rangeMax - rangeMin)
                    val maxX = trackLeft + (maxValue - rangeMin) * availableWidth / (rangeMax - rangeMin)
                    if (event.x in trackLeft..trackRight && event.x in minX..maxX) {
                        pressedThumb = Thumb.CENTER
                        lastTouchX = event.x
                        listener?.onStartTrackingTouch(this@RangeCustomSeekBar)
                        parent.requestDisallowInterceptTouchEvent(true)
                        invalidate()
                    }
                    // The DOWN is consumed even when nothing was grabbed, so the view keeps
                    // receiving the gesture; its MOVE events are then refused.
                    return true
                }
            }

            MotionEvent.ACTION_MOVE -> {
                if (pressedThumb == null) return false
                val dx = event.x - lastTouchX
                // Pixel travel becomes whole value steps, truncated toward zero. Example: range
                // 0..100 over 500px, dx 7px gives 1.4, so 1 step; dx 3px gives 0, so nothing
                // changes and lastTouchX stays put.
                val rangeDelta = (dx * (rangeMax - rangeMin) / availableWidth).toInt()

                when (pressedThumb) {
                    Thumb.MIN -> {
                        // With fixedSpan set, dragging either handle moves the whole window by
                        // rangeDelta and clamps it at the bounds while keeping its width. Example:
                        // range 0..100, span 30, min 60 plus 20 gives 80..110, clamped to 70..100.
                        fixedSpan?.let { fixedSpan ->
                            var newMin = (minValue + rangeDelta)
                            var newMax = newMin + fixedSpan

                            if (newMin < rangeMin) {
                                newMin = rangeMin
                                newMax = rangeMin + fixedSpan
                            }
                            if (newMax > rangeMax) {
                                newMin = rangeMax - fixedSpan
                                newMax = rangeMax
                            }

                            if (newMin != minValue) {
                                minValue = newMin
                                maxValue = newMax
                                lastTouchX = event.x
                                listener?.onRangeChanged(this@RangeCustomSeekBar, minValue, maxValue, true)
                                invalidate()
                            }
                            return true
                        }

                        // Without fixedSpan, min is clamped between rangeMin and maxValue, then
                        // raised if the window is wider than maxSpan. Example: max 80, maxSpan 30,
                        // newMin 40 becomes 50.
                        var newMin = (minValue + rangeDelta).coerceIn(rangeMin, maxValue)
                        maxSpan?.let { maxSpan ->
                            if (maxValue - newMin > maxSpan) {
                                newMin = maxValue - maxSpan
                            }
                        }
                        if(newMin != minValue){
                            minValue = newMin
                            lastTouchX = event.x
                            listener?.onRangeChanged(this@RangeCustomSeekBar, minValue, maxValue, true)
                            invalidate()
                        }
                    }
                    Thumb.MAX -> {
                        // Same window shift as in the MIN branch; only min is checked for a
                        // change, since the span is fixed.
                        fixedSpan?.let { fixedSpan ->
                            var newMin = (minValue + rangeDelta)
                            var newMax = newMin + fixedSpan

                            if (newMin < rangeMin) {
                                newMin = rangeMin
                                newMax = rangeMin + fixedSpan
                            }
                            if (newMax > rangeMax) {
                                newMin = rangeMax - fixedSpan
                                newMax = rangeMax
                            }

                            if (newMin != minValue) {
                                minValue = newMin
                                maxValue = newMax
                                lastTouchX = event.x
                                listener?.onRangeChanged(this@RangeCustomSeekBar, minValue, maxValue, true)
                                invalidate()
                            }
                            return true
                        }

                        // Mirror of the MIN case: max stays within minValue..rangeMax and at most
                        // maxSpan above min.
                        var newMax = (maxValue + rangeDelta).coerceIn(minValue, rangeMax)
                        maxSpan?.let { maxSpan ->
                            if (newMax - minValue > maxSpan) {
                                newMax = minValue + maxSpan
                            }
                        }
                        if (newMax != maxValue) {
                            maxValue = newMax
                            lastTouchX = event.x
                            listener?.onRangeChanged(this@RangeCustomSeekBar, minValue, maxValue, true)
                            invalidate()
                        }
                    }



                    // CENTER keeps the current width and slides the window, clamped at either end;
                    // the listener fires only if an end moved.
                    Thumb.CENTER -> {
                        val rangeWidth = maxValue - minValue
                        var newMin = minValue + rangeDelta
                        var newMax = newMin + rangeWidth

                        if (newMin < rangeMin) {
                            newMin = rangeMin
                            newMax = rangeMin + rangeWidth
                        }
                        if (newMax > rangeMax) {
                            newMax = rangeMax
                            newMin = rangeMax - rangeWidth
                        }

                        if (newMin != minValue || newMax != maxValue) {
                            minValue = newMin
                            maxValue = newMax
                            lastTouchX = event.x
                            listener?.onRangeChanged(this@RangeCustomSeekBar, minValue, maxValue, true)
                            invalidate()
                        }
                    }

                    else -> {}
                }
                return true
            }

            // Ends the drag only if one was in progress, notifying the listener and letting the
            // parent intercept touches again.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (pressedThumb != null) {
                    pressedThumb = null
                    listener?.onStopTrackingTouch(this@RangeCustomSeekBar)
                    parent.requestDisallowInterceptTouchEvent(false)
                    invalidate()
                    return true
                }
            }
        }
        return true
    }

    /**
     * Picks the nearer handle within thumbTouchRadius. At equal distance, including when both
     * handles share one x, MIN is chosen. Returns null when neither handle is close enough.
     */
    private fun findTouchedThumb(x: Float, trackLeft: Float, trackRight: Float): Thumb? {
        val availableWidth = trackRight - trackLeft
        val minX = trackLeft + (minValue - rangeMin) * availableWidth / (rangeMax - rangeMin)
        val maxX = trackLeft + (maxValue - rangeMin) * availableWidth / (rangeMax - rangeMin)
        val distMin = abs(x - minX)
        val distMax = abs(x - maxX)
        return when {
            distMin < thumbTouchRadius && distMin <= distMax -> Thumb.MIN
            distMax < thumbTouchRadius -> Thumb.MAX
            else -> null
        }
    }
}
