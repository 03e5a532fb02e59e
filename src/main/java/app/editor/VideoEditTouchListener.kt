/*
 * Forwards every touch event on a view to VideoEditActivity.handleTouch, passing along the scale
 * detector, the activity and a set of shared Ref holders. The Ref objects are mutable boxes, so
 * drag start positions and flags persist across events and stay shared with whoever created the
 * listener.
 */
package app.editor

import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import com.example.purestatusapp.ui.VideoEditActivity
import kotlin.jvm.internal.Ref

class VideoEditTouchListener(
    val scaleDetector: ScaleGestureDetector,
    val initialX: Ref.FloatRef,
    val initialY: Ref.FloatRef,
    val initialTouchX: Ref.FloatRef,
    val initialTouchY: Ref.FloatRef,
    val isDragging: Ref.BooleanRef,
    val deleteTriggered: Ref.BooleanRef,
    val wasOverDeleteArea: Ref.BooleanRef,
    val hasMoved: Ref.BooleanRef,
    val activity: VideoEditActivity
) : View.OnTouchListener {
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        return VideoEditActivity.handleTouch(
            scaleDetector,
            initialX,
            initialY,
            initialTouchX,
            initialTouchY,
            isDragging,
            deleteTriggered,
            wasOverDeleteArea,
            hasMoved,
            activity,
            view,
            event
        )
    }
}
