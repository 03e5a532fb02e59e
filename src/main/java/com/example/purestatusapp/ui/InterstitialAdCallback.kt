/*
 * Load callback that stores the loaded interstitial in the activity, or sets it to null on
 * failure. Both outcomes reset isAdLoading, so the activity no longer treats a load as in
 * progress.
 */
package com.example.purestatusapp.ui

import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

class InterstitialAdCallback(private val activity: CompressActivity) : InterstitialAdLoadCallback() {
    override fun onAdLoaded(interstitialAd: InterstitialAd) {
        activity.interstitialAd = interstitialAd
        activity.isAdLoading = false
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        activity.interstitialAd = null
        activity.isAdLoading = false
    }
}
