/*
 * Forwards each Animator.AnimatorListener event to an optional function and does nothing when that
 * slot is empty. Only the end handler has a setter, so repeat, start and cancel events always go
 * unhandled.
 */
package app.ui.listeners

import android.animation.Animator

class AnimatorCallbacks : Animator.AnimatorListener {

    private var onRepeat: ((Animator) -> Unit)? = null
    private var onEnd: ((Animator) -> Unit)? = null
    private var onStart: ((Animator) -> Unit)? = null
    private var onCancel: ((Animator) -> Unit)? = null

    @Suppress("unused")
    fun setOnEnd(func: (Animator) -> Unit) {
        onEnd = func
    }

    override fun onAnimationRepeat(animation: Animator) {
        onRepeat?.invoke(animation)
    }

    override fun onAnimationEnd(animation: Animator) {
        onEnd?.invoke(animation)
    }

    override fun onAnimationCancel(animation: Animator) {
        onCancel?.invoke(animation)
    }

    override fun onAnimationStart(animation: Animator) {
        onStart?.invoke(animation)
    }
}
