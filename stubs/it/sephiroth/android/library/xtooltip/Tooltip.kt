// Small working replacement for xtooltip's Tooltip (it.sephiroth xtooltip is not served): a text view over the activity's content next to its anchor.
package it.sephiroth.android.library.xtooltip

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

class Tooltip private constructor(private val context: Context, private val builder: Builder) {
    enum class Gravity { TOP, BOTTOM }

    /** The floating animation's settings; none is drawn here. */
    class Animation

    private var onShown: ((Tooltip) -> Unit)? = null
    private var onHidden: ((Tooltip) -> Unit)? = null
    private var onFailure: ((Tooltip) -> Unit)? = null
    private val handler = Handler(Looper.getMainLooper())
    private var container: ViewGroup? = null
    private var touchCatcher: View? = null
    private var textView: TextView? = null

    private val isShowing: Boolean
        get() = textView != null

    fun doOnShown(func: ((Tooltip) -> Unit)?): Tooltip = apply { onShown = func }

    fun doOnHidden(func: ((Tooltip) -> Unit)?): Tooltip = apply { onHidden = func }

    fun doOnFailure(func: ((Tooltip) -> Unit)?): Tooltip = apply { onFailure = func }

    /**
     * Adds the text over the content of [parent]'s window, on the [gravity] side of the builder's
     * anchor (or of [parent]), kept inside the content when [fitToScreen]. Fails (doOnFailure)
     * when [parent] is not attached to a window.
     */
    @SuppressLint("ClickableViewAccessibility")
    fun show(parent: View, gravity: Gravity, fitToScreen: Boolean) {
        if (isShowing) return
        val root = parent.rootView
        val content = root.findViewById<ViewGroup>(android.R.id.content) ?: root as? ViewGroup
        if (!parent.isAttachedToWindow || content == null) {
            onFailure?.invoke(this)
            return
        }
        val anchor = builder.anchorView ?: parent
        val policy = builder.closePolicy
        val text = if (builder.styleId != null) TextView(context, null, 0, builder.styleId!!) else TextView(context)
        text.text = builder.text
        builder.typeface?.let { text.typeface = it }
        if (builder.maxWidth > 0) text.maxWidth = builder.maxWidth
        if (text.background == null) {
            val dp = context.resources.displayMetrics.density
            text.background = GradientDrawable().apply { setColor(Color.rgb(0x33, 0x33, 0x33)); cornerRadius = 6 * dp }
            text.setTextColor(Color.WHITE)
            text.setPadding((12 * dp).toInt(), (8 * dp).toInt(), (12 * dp).toInt(), (8 * dp).toInt())
        }
        // Under the text: a full-size view that sees the touches landing outside it.
        val catcher = View(context)
        catcher.setOnTouchListener { _, event ->
            if (event.actionMasked == MotionEvent.ACTION_DOWN && policy.outside) dismiss()
            policy.consume
        }
        text.setOnTouchListener { _, event ->
            if (event.actionMasked == MotionEvent.ACTION_DOWN && policy.inside) dismiss()
            policy.consume
        }
        content.addView(catcher, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        content.addView(text, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        text.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ -> place(v, anchor, content, gravity, fitToScreen) }
        container = content
        touchCatcher = catcher
        textView = text
        if (builder.showDuration > 0) handler.postDelayed({ dismiss() }, builder.showDuration)
        onShown?.invoke(this)
    }

    /** Removes the text; doOnHidden is told once. */
    fun dismiss() {
        val text = textView ?: return
        handler.removeCallbacksAndMessages(null)
        container?.removeView(text)
        container?.removeView(touchCatcher)
        textView = null
        touchCatcher = null
        container = null
        onHidden?.invoke(this)
    }

    private fun place(view: View, anchor: View, content: ViewGroup, gravity: Gravity, fitToScreen: Boolean) {
        val at = IntArray(2).also { anchor.getLocationInWindow(it) }
        val base = IntArray(2).also { content.getLocationInWindow(it) }
        var x = at[0] - base[0] + (anchor.width - view.width) / 2 + builder.xOffset
        var y = when (gravity) {
            Gravity.TOP -> at[1] - base[1] - view.height
            Gravity.BOTTOM -> at[1] - base[1] + anchor.height
        } + builder.yOffset
        if (fitToScreen) {
            x = x.coerceIn(0, maxOf(0, content.width - view.width))
            y = y.coerceIn(0, maxOf(0, content.height - view.height))
        }
        view.translationX = (x - view.left).toFloat()
        view.translationY = (y - view.top).toFloat()
    }

    class Builder(private val context: Context) {
        internal var anchorView: View? = null
        internal var xOffset = 0
        internal var yOffset = 0
        internal var text: CharSequence = ""
        internal var styleId: Int? = null
        internal var typeface: Typeface? = null
        internal var maxWidth = 0
        internal var closePolicy = ClosePolicy.Builder().inside(true).outside(true).build()
        internal var showDuration = 0L

        /** The tooltip is placed next to [view], moved by [xoff] and [yoff] pixels; [follow] is not honoured. */
        fun anchor(view: View, xoff: Int, yoff: Int, follow: Boolean) = apply {
            anchorView = view
            xOffset = xoff
            yOffset = yoff
        }

        fun text(text: CharSequence) = apply { this.text = text }

        /** A style whose android: attributes (text colour, background, padding ...) the text view takes. */
        fun styleId(styleId: Int?) = apply { this.styleId = styleId }

        fun typeface(typeface: Typeface?) = apply { this.typeface = typeface }

        fun maxWidth(w: Int) = apply { maxWidth = w }

        /** No arrow is drawn here. */
        fun arrow(value: Boolean) = this

        /** No floating animation is run here. */
        fun floatingAnimation(value: Animation?) = this

        fun closePolicy(policy: ClosePolicy) = apply { closePolicy = policy }

        /** The tooltip dismisses itself after [value] ms; 0 keeps it until closed. */
        fun showDuration(value: Long) = apply { showDuration = value }

        /** No overlay is drawn here. */
        fun overlay(value: Boolean) = this

        fun create() = Tooltip(context, this)
    }
}
