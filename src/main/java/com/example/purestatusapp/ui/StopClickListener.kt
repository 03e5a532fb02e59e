/*
 * Interstitial callback for the stop control: after the ad, it cancels all running FFmpegKit
 * sessions, records a Crashlytics key and finishes the activity.
 */
package com.example.purestatusapp.ui

import com.arthenica.ffmpegkit.FFmpegKit
import com.example.purestatusapp.utility.Utils

class StopClickListener(private val activity: CompressActivity) : CompressActivity.InterstitialAdCallbacks {
    override fun onAdShown() {}
    override fun onAdDone() {
        FFmpegKit.cancel()
        activity.crashlytics?.setCustomKey("finish_back", "finish() by llStop " + Utils.getTimeStamp())
        activity.finish()
    }
}
