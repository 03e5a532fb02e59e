/*
 * Receives the interstitial load result for CompressImageActivity. Success stores the ad and
 * failure clears it. Both clear interstitialLoading, so a later loadInterstitial call can start a
 * new load once no ad is held.
 */
package com.example.purestatusapp.ui

import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

class InterstitialLoadCallback(private val activity: CompressImageActivity) : InterstitialAdLoadCallback() {
    override fun onAdLoaded(ad: InterstitialAd) {
        activity.interstitialAd = ad
        activity.interstitialLoading = false
    }
    override fun onAdFailedToLoad(error: LoadAdError) {
        activity.interstitialAd = null
        activity.interstitialLoading = false
    }
}
