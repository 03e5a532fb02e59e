// Stand-in for Google Mobile Ads' LoadAdError (play-services-ads is not served): every load here ends with code 3, "No fill."
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
