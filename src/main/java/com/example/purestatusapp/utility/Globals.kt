package com.example.purestatusapp.utility

import android.content.Context
import com.google.firebase.analytics.FirebaseAnalytics

object Globals {

    /** Sent when a purchase is stored, so that open screens switch to premium. */
    const val purchaseBroadcastAction = "com.example.purestatusapp.PURCHASE_UPDATED"

    /** Logs an analytics event with no parameters. */
    @JvmStatic
    fun logEvent(context: Context, name: String) {
        FirebaseAnalytics.getInstance(context).logEvent(name, null)
    }
}
