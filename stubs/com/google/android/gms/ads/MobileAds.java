// Stand-in for Google Mobile Ads' MobileAds (play-services-ads is not served): there is no SDK to start.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private MobileAds() {
    }

    /**
     * The body is empty, so nothing starts here, unlike the library, which starts the SDK.
     */
    public static void initialize(Context context) {
    }
}
