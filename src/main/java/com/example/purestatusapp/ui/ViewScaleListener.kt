/*
 * Handles pinch-to-resize for a label that pairs an icon with text inside a LinearLayout on the
 * overlay frame. Each scale event clamps the text size to between 12sp and 72sp. The square icon
 * is sized to the same pixel value, and the sp size is stored in textData. The layout is then
 * remeasured, and its FrameLayout params are set to the measured size so the container fits the
 * new content.
 */
package com.example.purestatusapp.ui

import app.editor.TextData
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

class ViewScaleListener(
    private val textView: TextView,
    private val activity: VideoEditActivity,
    private val imageView: ImageView,
    private val textData: TextData,
    private val layout: LinearLayout
) : ScaleGestureDetector.SimpleOnScaleGestureListener() {

    override fun onScale(detector: ScaleGestureDetector): Boolean {

        val currentPxSize = textView.textSize
        // Both bounds are in pixels so they can be compared with textSize, which is read in
        // pixels.
        val minPxSize = activity.resources.displayMetrics.scaledDensity * 12f
        val maxPxSize = activity.resources.displayMetrics.scaledDensity * 72f
        val newPxSize = (currentPxSize * detector.scaleFactor).coerceIn(minPxSize, maxPxSize)

        val newSpSize = newPxSize / activity.resources.displayMetrics.scaledDensity
        textView.textSize = newSpSize

        // The icon's edge equals the text size in pixels, so a 60px text gives a 60×60 icon.
        val imageSize = newPxSize.toInt()
        val imageParams = imageView.layoutParams as LinearLayout.LayoutParams
        imageParams.width = imageSize
        imageParams.height = imageSize
        imageView.layoutParams = imageParams

        textData.fontSize = newSpSize

        // The width limit is the overlay width minus 50px, but never below 200px; for example, a
        // 220px overlay gives 170, which is raised to 200.
        val maxWidth = activity.binding.overlayFrame.width - 50
        val finalMaxWidth = maxWidth.coerceAtLeast(200)

        // AT_MOST lets the layout wrap its content up to the width limit, and UNSPECIFIED lets it
        // grow as tall as the content needs.
        layout.measure(
            View.MeasureSpec.makeMeasureSpec(finalMaxWidth, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )

        val layoutParams = layout.layoutParams as FrameLayout.LayoutParams
        layoutParams.width = layout.measuredWidth
        layoutParams.height = layout.measuredHeight
        layout.layoutParams = layoutParams
        layout.requestLayout()

        return true
    }
}
