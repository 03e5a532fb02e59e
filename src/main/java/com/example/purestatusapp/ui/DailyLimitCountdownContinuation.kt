/*
 * Updates an HH:MM:SS countdown in the upgrade dialog once per second. It stops when endTime
 * passes, which also dismisses the dialog, or when the dialog is closed elsewhere.
 */
package com.example.purestatusapp.ui

import android.app.Dialog
import ui.binding.DialogTimeToUpgradeBinding
import kotlinx.coroutines.delay

suspend fun dailyLimitCountdown(
    dialog: Dialog,
    endTime: Long,
    dialogTimeToUpgradeBinding: DialogTimeToUpgradeBinding
) {
    // Checked on every tick, so closing the dialog elsewhere ends the loop within a second.
    while (dialog.isShowing) {
        val now = System.currentTimeMillis()
        val remainingTime = endTime - now
        if (remainingTime <= 0) {
            dialogTimeToUpgradeBinding.timerText.text = "00:00:00"
            dialog.dismiss()
            break
        }
        // Example: 3,725,000 ms left is 3725 s, which gives 1 hour, 125 / 60 = 2 minutes and 5
        // seconds, shown as 01:02:05.
        val hours = (remainingTime / 1000) / 3600
        val minutes = ((remainingTime / 1000) % 3600) / 60
        val seconds = (remainingTime / 1000) % 60
        dialogTimeToUpgradeBinding.timerText.text = String.format("%02d:%02d:%02d", hours, minutes, seconds)
        delay(1000)
    }
}
