/*
 * Exit callback that cancels all FFmpegKit sessions, then finishes the activity; onCancelled does
 * nothing.
 */
package com.example.purestatusapp.ui

import com.arthenica.ffmpegkit.FFmpegKit

class CancelAndFinishListener(private val activity: CompressImageActivity) : CompressImageActivity.ExitCallback {
    override fun onConfirmed() { FFmpegKit.cancel(); activity.finish() }
    override fun onCancelled() {}
}
