/*
 * Ad listener whose only override, load failure, has an empty body, so failed loads pass without
 * effect.
 */
package com.example.purestatusapp.ui

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError

class AdLoadFailCallback: AdListener() {
    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
    }
}
