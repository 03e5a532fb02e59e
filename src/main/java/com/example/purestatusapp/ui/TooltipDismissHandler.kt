/*
 * A tooltip callback that clears the shared tooltip reference to null, whichever tooltip it is
 * passed.
 */
package com.example.purestatusapp.ui

import it.sephiroth.android.library.xtooltip.Tooltip
import kotlin.jvm.internal.Ref

class TooltipDismissHandler(private val tooltip: Ref.ObjectRef<Tooltip?>) : Function1<Tooltip, Unit> {
    override fun invoke(tooltip: Tooltip) {
        this.tooltip.element = null
    }
}
