/*
 * Rewarded-ad callbacks that ignore both the ad-shown and ad-done events.
 */
package com.example.purestatusapp.ui

class NoOpCallbacks : CompressActivity.RewardedAdCallbacks {
    override fun onAdDone() {}
    override fun onAdShown() {} // No-op
}
