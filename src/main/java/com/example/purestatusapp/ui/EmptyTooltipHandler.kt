/*
 * A tooltip callback that receives a tooltip and does nothing with it.
 */
package com.example.purestatusapp.ui

import it.sephiroth.android.library.xtooltip.Tooltip

object EmptyTooltipHandler : Function1<Tooltip, Unit> {
    override fun invoke(tooltip: Tooltip) {
        // No operation
    }
}
