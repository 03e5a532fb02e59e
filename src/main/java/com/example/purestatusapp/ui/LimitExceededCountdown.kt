/*
 * Counts down to a target wall-clock time, refreshing the dialog's timer text about once a second
 * while the dialog is showing. When the target passes, the timer shows zeros and the dialog is
 * dismissed. If the dialog is closed earlier, the loop stops at its next check.
 */
package com.example.purestatusapp.ui

import android.app.Dialog
import ui.binding.DialogTimeToUpgradeBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class LimitExceededCountdown(
    private val dialog: Dialog,
    private val targetTimeMillis: Long,
    private val dialogBinding: DialogTimeToUpgradeBinding
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        while (dialog.isShowing) {
            val remaining = targetTimeMillis - System.currentTimeMillis()
            if (remaining <= 0L) {
                dialogBinding.timerText.text = "00:00:00"
                dialog.dismiss()
                break
            }

            // Remaining milliseconds are truncated to whole seconds. For example, 3,725,400 ms
            // gives 3725 s, which is shown as 01:02:05, and hours are not capped at 24.
            val totalSeconds = remaining / 1000L
            val hours = (totalSeconds / 3600L)
            val minutes = ((totalSeconds % 3600L) / 60L)
            val seconds = (totalSeconds % 60L)

            val formatted = String.format("%02d:%02d:%02d", hours, minutes, seconds)
            dialogBinding.timerText.text = formatted

            delay(1000L)
        }
    }
}
