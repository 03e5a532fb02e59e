package com.example.purestatusapp.utility;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.example.purestatusapp.MyApplication;
import com.example.purestatusapp.ui.ActVideoTrimmer;
import com.example.purestatusapp.ui.MyFirstActivity;
import com.example.purestatusapp.ui.PurchaseStartingActivity;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import res.StringRes;

/** Class that loads and shows an app open ad. */
public class AppOpenManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks {
    /**
     * When false, the next showAdIfAvailable call neither shows nor loads and sets this back to
     * true, so clearing it skips exactly one foreground check.
     */
    public static boolean appOpenEnabled = true;
    public static boolean adLoading = false;
    public static boolean adShowing = false;
    private AppOpenAd appOpenAd = null;
    private AppOpenAd.AppOpenAdLoadCallback loadCallback;
    private final MyApplication application;
    private Activity currentActivity;
    /**
     * Epoch milliseconds of the last successful load; 0 until then, which is harmless because
     * appOpenAd is still null.
     */
    private long loadTime =0;
    Context context;

    /**
     * Activity callbacks keep currentActivity up to date, and the process-level observer delivers
     * ON_START when the app as a whole comes to the foreground.
     */
    public AppOpenManager(MyApplication myApplication) {
        this.application = myApplication;
        this.application.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        context= myApplication;
    }

    /** Request an ad. */
    public void loadAd() {
        // Do not load ad if there is an unused ad or the user is ad-free.
        if (isAdAvailable() || AppPreferences.Companion.isAdFree(context)) {
            return;
        }

        loadCallback =
                new AppOpenAd.AppOpenAdLoadCallback() {
                    /**
                     * Called when an app open ad has loaded.
                     *
                     * @param ad the loaded app open ad.
                     */
                    @Override
                    public void onAdLoaded(AppOpenAd ad) {
                        super.onAdLoaded(ad);
                        AppOpenManager.this.appOpenAd = ad;
                        // Stamped together with the ad so that isAdAvailable can expire it by age.
                        AppOpenManager.this.loadTime = (new java.util.Date()).getTime();
                    }

                    /**
                     * Called when an app open ad has failed to load.
                     *
                     * @param loadAdError the error.
                     */
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                    }
                };
        AdRequest request = createAdRequest();
        // loadAd returns early while an unexpired ad is held, so repeated calls do not stack
        // requests.
        AppOpenAd.load(
                this.application, context.getString(StringRes.app_open_ad_unit_id), request, 1, this.loadCallback);
    }

    /** Creates and returns ad request. */
    private AdRequest createAdRequest() {
        return new AdRequest.Builder().build();
    }

    /** Utility method to check if ad was loaded less than n hours ago. */
    private boolean wasLoadTimeLessThanNHoursAgo(long numHours) {
        // For numHours 4 the limit is 3,600,000 × 4 = 14,400,000 ms; an ad loaded at time T counts
        // as fresh until T + 4 h.
        long dateDifference = (new java.util.Date()).getTime() - this.loadTime;
        long numMilliSecondsPerHour = 3600000;
        return (dateDifference < (numMilliSecondsPerHour * numHours));
    }

    /** Check if ad exists and can be shown. */
    public boolean isAdAvailable() {
        // An expired ad stays referenced but is treated as absent, so the next loadAd requests a
        // replacement and overwrites it.
        return appOpenAd != null && wasLoadTimeLessThanNHoursAgo(4);
    }

    /** Shows the ad if one isn't already showing. */
    public void showAdIfAvailable() {
        // Only show ad if there is not already an app open ad currently showing
        // and an ad is available.
        if (AppPreferences.Companion.isAdFree(context)) {
            return;
        }

        if (appOpenEnabled) {
            // Ads are never shown over the trimmer, purchase or first screens; the ad also needs
            // an activity to be shown on.
            if (!adLoading && !adShowing && isAdAvailable()
                    && !(currentActivity instanceof ActVideoTrimmer||currentActivity instanceof PurchaseStartingActivity||currentActivity instanceof MyFirstActivity)) {
                FullScreenContentCallback fullScreenContentCallback =
                        new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Set the reference to null so isAdAvailable() returns false.
                                AppOpenManager.this.appOpenAd = null;
                                AppOpenManager.adShowing = false;

                                AppOpenManager.this.loadAd();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // The ad can't be used again, so a new one is loaded.
                                AppOpenManager.this.appOpenAd = null;
                                AppOpenManager.this.loadAd();
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                AppOpenManager.adShowing = true;

                                // Records when the ad was shown, in epoch milliseconds.
                                context.getSharedPreferences("myPreferences", Context.MODE_PRIVATE).edit().putLong("last_date_for_ads",System.currentTimeMillis()).apply();
                                // Called when fullscreen content is shown.
                            }
                        };
                appOpenAd.setFullScreenContentCallback(fullScreenContentCallback);
                appOpenAd.show(currentActivity);
                return;
            }
            // Reached whenever no ad is shown now; if a fresh ad is only blocked by the current
            // screen, loadAd keeps it and requests nothing.
            loadAd();
        } else {
            appOpenEnabled = true;
        }

    }

    /** LifecycleObserver method that shows the app open ad when the app moves to foreground. */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        // Fires on the process ON_START, not for each activity switch inside the app.
        showAdIfAvailable();
    }

    /** ActivityLifecycleCallback methods. */
    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {}

    @Override
    public void onActivityStarted(Activity activity) {
        // Updated on both start and resume so the ad is shown over the activity that is currently
        // in front.
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {


    }

    @Override
    public void onActivityDestroyed(Activity activity) {

        // Cleared when any activity is destroyed, so until the next start or resume no activity is
        // held.
        currentActivity = null;
    }

}
