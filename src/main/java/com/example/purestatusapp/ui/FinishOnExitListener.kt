/*
 * Exit callback that only finishes the activity when confirmed; onCancelled does nothing.
 */
package com.example.purestatusapp.ui

class FinishOnExitListener(private val activity: CompressImageActivity) : CompressImageActivity.ExitCallback {
    override fun onConfirmed() { activity.finish() }
    override fun onCancelled() {}
}
