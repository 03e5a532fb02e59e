package com.example.purestatusapp.ui

import com.example.purestatusapp.utility.Utils

class FinishBackListener(private val activity: CompressActivity) : CompressActivity.InterstitialAdListener {
    override fun onAdShown() {}
    /**
     * The close reason and time go to Crashlytics only when crashlytics is non-null.
     */
    override fun onAdClosed() {
        activity.crashlytics?.setCustomKey("finish_back", "finish() by ivClose " + Utils.getCurrentTime())
        activity.finish()
    }
}
