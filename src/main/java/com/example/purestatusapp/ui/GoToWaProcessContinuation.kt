/*
 * Starts the activity's sequential upload from the first file, index 0.
 */
package com.example.purestatusapp.ui

suspend fun goToWaProcess(activity: CompressActivity) {
    activity.uploadFilesSequentially(0)
}
