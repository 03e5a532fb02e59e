package com.example.purestatusapp.ui

import G3.h_2
import R3.a_2
import R3.b_2

class InterstitialAdCallback(private val activity: MainActivity) : b_2() {
    override fun a(adError: h_2) {
        activity.appOpenAd = null
        activity.adRequested = false
    }

    override fun b(interstitialAd: a_2) {
        activity.appOpenAd = interstitialAd
        activity.adRequested = false
    }
}
