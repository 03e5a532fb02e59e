package com.example.purestatusapp.ui

/**
 * Listener that ignores both rewarded-ad events, for callers that need no reaction.
 */
class NoOpCallbacks : CompressActivity.RewardedAdListener {
    override fun onAdFinished() {}
    override fun onRewardEarned() {} // No-op
}
