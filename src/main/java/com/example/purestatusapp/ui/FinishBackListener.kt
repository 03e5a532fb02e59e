/*
 * Interstitial callback for the close button: after the ad, it records a timestamped Crashlytics
 * key, then finishes the activity.
 */
package com.example.purestatusapp.ui

import com.example.purestatusapp.utility.Utils

class FinishBackListener(private val activity: CompressActivity) : CompressActivity.InterstitialAdCallbacks {
    override fun onAdShown() {}
    override fun onAdDone() {
        activity.crashlytics?.setCustomKey("finish_back", "finish() by ivClose " + Utils.getTimeStamp())
        activity.finish()
    }
}
