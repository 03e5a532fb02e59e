/*
 * Forwards attach and detach events to the optional functions set through the two setters, passing
 * the view and this listener itself, which lets a handler unregister it. An unset slot makes that
 * event a no-op.
 */
package app.ui.listeners

import android.view.View

class AttachStateListener : View.OnAttachStateChangeListener {

    private var onAttached: ((View?, View.OnAttachStateChangeListener) -> Unit)? = null
    private var onDetached: ((View?, View.OnAttachStateChangeListener) -> Unit)? = null

    @Suppress("unused")
    fun setOnAttached(func: (View?, View.OnAttachStateChangeListener) -> Unit) {
        onAttached = func
    }

    @Suppress("unused")
    fun setOnDetached(func: (View?, View.OnAttachStateChangeListener) -> Unit) {
        onDetached = func
    }

    override fun onViewAttachedToWindow(view: View) {
        onAttached?.invoke(view, this)
    }

    override fun onViewDetachedFromWindow(view: View) {
        onDetached?.invoke(view, this)
    }
}
