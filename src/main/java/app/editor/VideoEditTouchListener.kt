package app.editor

import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import com.example.purestatusapp.ui.VideoEditActivity
import kotlin.jvm.internal.C_2
import kotlin.jvm.internal.D_2

/**
 * The same state objects are passed on every event, so any gesture state they hold carries over
 * between touches.
 */
class VideoEditTouchListener(
    val scaleDetector: ScaleGestureDetector,
    val startScaleX: D_2,
    val startScaleY: D_2,
    val scaleX: D_2,
    val scaleY: D_2,
    val touchStartX: C_2,
    val touchStartY: C_2,
    val offsetX: C_2,
    val offsetY: C_2,
    val activity: VideoEditActivity
) : View.OnTouchListener {
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        // The returned Boolean tells Android whether this touch event was consumed.
        return VideoEditActivity.handleTouch(
            scaleDetector,
            startScaleX,
            startScaleY,
            scaleX,
            scaleY,
            touchStartX,
            touchStartY,
            offsetX,
            offsetY,
            activity,
            view,
            event
        )
    }
}
