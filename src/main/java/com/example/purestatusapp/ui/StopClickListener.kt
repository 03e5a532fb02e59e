package com.example.purestatusapp.ui

import com.arthenica.ffmpegkit.FFmpegKit
import com.example.purestatusapp.utility.Utils

class StopClickListener(private val activity: CompressActivity) : CompressActivity.InterstitialAdListener {
    override fun onAdShown() {}
    /**
     * Cancels running FFmpegKit sessions first. It shares the "finish_back" key with ivClose, and
     * the value text tells them apart.
     */
    override fun onAdClosed() {
        FFmpegKit.cancel()
        activity.crashlytics?.setCustomKey("finish_back", "finish() by llStop " + Utils.getCurrentTime())
        activity.finish()
    }
}
