/*
 * Retrofit callback for the server limit check that runs before the editor opens for the item at
 * position. Every path dismisses the progress dialog first. A network failure or a false status
 * still opens the editor. A successful reply stores the lifetime-purchase flag and the server's
 * optimized count, then decides between the editor and the upgrade dialog.
 */
package com.example.purestatusapp.ui

import android.app.ProgressDialog
import com.example.purestatusapp.model.LimitAvailableResponse
import com.example.purestatusapp.utility.AppPreferences
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LimitCheckCallback(
    private val dialog: ProgressDialog,
    private val activity: MainActivity,
    private val position: Int,
    private val isVideo: Boolean
) : Callback<LimitAvailableResponse> {

    override fun onFailure(call: Call<LimitAvailableResponse>, t: Throwable) {
        dialog.dismiss()
        activity.openEditor(position, isVideo)
    }

    override fun onResponse(call: Call<LimitAvailableResponse>, response: Response<LimitAvailableResponse>) {
        dialog.dismiss()
        if (response.body()?.status == true) {
            // A null or zero access counts as not purchased, and only that case loads an
            // interstitial.
            if (response.body()?.data?.access != null && response.body()?.data?.access != 0) {
                AppPreferences.setInUserLifeTimePurchased(activity, true)
            } else {
                AppPreferences.setInUserLifeTimePurchased(activity, false)
                activity.loadInterstitialAd()
            }
            // The !! throws if data or mediaOptimizedCount is missing, so a true status needs
            // both.
            AppPreferences.setMediaOptimizedCount(activity, response.body()?.data?.mediaOptimizedCount!!)

            // Example: with count 5, limit 5, credit used 2 and free credit 3, the editor opens;
            // with credit used 3, the upgrade dialog opens instead.
            if (AppPreferences.getMediaOptimizedCount(activity) >= AppPreferences.getMediaOptimizedCountLimit(activity)) {
                if (AppPreferences.getCreditUsed(activity) < AppPreferences.getLimitFreeCredit(activity)) {
                    activity.openEditor(position, isVideo)
                } else {
                    activity.showTimeUpgradeDialog()
                }
            } else {
                activity.openEditor(position, isVideo)
            }
        } else {
            activity.openEditor(position, isVideo)
        }
    }
}
