package com.example.purestatusapp.ui

import android.app.ProgressDialog
import com.example.purestatusapp.model.LimitAvailableResponse
import com.example.purestatusapp.utility.AppPreferences
import E7.b_2
import E7.d_2
import E7.z_2

class LimitCheckCallback(
    private val dialog: ProgressDialog,
    private val activity: MainActivity,
    private val position: Int,
    private val isVideo: Boolean
) : d_2<LimitAvailableResponse> {

    override fun a(call: b_2<LimitAvailableResponse>, t: Throwable) {
        dialog.dismiss()
        activity.openEditor(position, isVideo)
    }

    override fun b(call: b_2<LimitAvailableResponse>, response: z_2<LimitAvailableResponse>) {
        dialog.dismiss()
        if (response.a()?.status == true) {
            if (response.a()?.data?.access != null && response.a()?.data?.access != 0) {
                AppPreferences.setInUserLifeTimePurchased(activity, true)
            } else {
                AppPreferences.setInUserLifeTimePurchased(activity, false)
                activity.loadInterstitialAd()
            }
            AppPreferences.setMediaOptimizedCount(activity, response.a()?.data?.mediaOptimizedCount!!)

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
