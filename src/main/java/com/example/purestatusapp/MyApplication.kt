/*
 * Gives the application context the app's locale and, at startup, initializes the Mobile Ads SDK
 * and constructs an AppOpenManager.
 */
package com.example.purestatusapp

import android.app.Application
import android.content.Context
import app.locale.LocaleContextWrapper
import com.example.purestatusapp.utility.AppOpenManager
import com.google.android.gms.ads.MobileAds

class MyApplication : Application() {

    override fun attachBaseContext(base: Context) {
        // Wrapping before super makes the localized context the application's base from the start.
        super.attachBaseContext(LocaleContextWrapper().wrapBaseContext(base))
    }

    override fun onCreate() {
        super.onCreate()
        MobileAds.initialize(this)
        AppOpenManager(this)
    }
}
