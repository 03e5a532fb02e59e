/*
 * Handles pinch-to-resize for a text label. Each scale event multiplies the TextView's pixel size,
 * clamps it, and writes the sp size back to the view and to the matching entry in the activity's
 * labels. It then asks the activity to resize the label.
 */
package com.example.purestatusapp.ui

import android.view.ScaleGestureDetector
import android.widget.TextView

class TextScaleListener(
    private val textView: TextView,
    private val activity: VideoEditActivity
) : ScaleGestureDetector.SimpleOnScaleGestureListener() {
    override fun onScale(detector: ScaleGestureDetector): Boolean {
        // Keep the text size between 12sp and 72sp
        val pxSize = (textView.textSize * detector.scaleFactor).coerceIn(activity.resources.displayMetrics.scaledDensity * 12.0f, activity.resources.displayMetrics.scaledDensity * 72.0f)
        // textSize is read in pixels but the setter takes sp, so the value is divided by
        // scaledDensity. Example: at density 2, 40px × 1.5 gives 60px, which is 30sp.
        val spScale = pxSize / activity.resources.displayMetrics.scaledDensity
        textView.textSize = spScale

        // The view's tag holds the label id only when it is a Long; otherwise no label entry is
        // updated.
        val labelIndex = if (textView.tag is Long) {
            val targetTextId = textView.tag as Long
            activity.labels.indexOfFirst { it.id == targetTextId }
        } else {
            -1
        }

        if (labelIndex != -1) {
            activity.labels[labelIndex].fontSize = spScale
        }

        activity.sizeLabelView(textView)
        return true
    }
}
