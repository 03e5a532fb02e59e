/*
 * A tooltip callback that records in AppPreferences that the tooltip has been shown, regardless of
 * which tooltip triggered it.
 */
package com.example.purestatusapp.ui

import com.example.purestatusapp.utility.AppPreferences
import it.sephiroth.android.library.xtooltip.Tooltip

class TooltipPreferencesHandler(private val activity: MainActivity) : Function1<Tooltip, Unit> {
    override fun invoke(tooltip: Tooltip) {
        AppPreferences.setTooltipShown(activity)
    }
}
