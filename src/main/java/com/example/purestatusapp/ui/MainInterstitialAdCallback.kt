/*
 * Receives the result of MainActivity.loadInterstitialAd, stores the ad (or null on failure) in
 * the activity and clears adRequested, so a later call may request again.
 */
package com.example.purestatusapp.ui

import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

class MainInterstitialAdCallback(private val activity: MainActivity) : InterstitialAdLoadCallback() {
    override fun onAdFailedToLoad(adError: LoadAdError) {
        activity.interstitialAd = null
        activity.adRequested = false
    }

    override fun onAdLoaded(interstitialAd: InterstitialAd) {
        activity.interstitialAd = interstitialAd
        activity.adRequested = false
    }
}
