package com.example.purestatusapp.ui

import G3.h_2
import R3.a_2
import R3.b_2

/**
 * Both outcomes reset isAdLoading. A failed load clears the stored ad instead of keeping an older
 * one.
 */
class InterstitialAdCallback(private val activity: CompressActivity) : b_2() {
    override fun b(interstitialAd: a_2) {
        activity.interstitialAd = interstitialAd
        activity.isAdLoading = false
    }

    override fun a(adError: h_2) {
        activity.interstitialAd = null
        activity.isAdLoading = false
    }
}
