/*
 * Routes this activity's base context, configuration contexts, application context and AppCompat
 * delegate through one per-activity LocaleDelegate. Subclasses inherit that wiring. Lifecycle
 * hooks keep the helper in step: layout direction is set before creation, the locale is recorded
 * on pause and checked on resume. updateLocale lets callers switch locale at runtime.
 */
package com.example.purestatusapp.localehelper

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import app.locale.DefaultLocaleDelegate
import app.locale.LocaleDelegate
import app.locale.LocaleHelper
import java.util.Locale

/**
 * Custom implementation of AppCompatActivity that provides locale-awareness through
 * activity and application context wrapping.
 */

open class LocaleAwareCompatActivity : AppCompatActivity() {

    /**
     * All overrides share this one instance, so whatever state it keeps between pause and resume
     * stays with this activity.
     */
    private val localeHelper: LocaleDelegate = DefaultLocaleDelegate()

    override fun attachBaseContext(newBase: Context) {
        // The helper's context is handed to the superclass here, before onCreate runs.
        super.attachBaseContext(localeHelper.attachBaseContext(newBase))
    }

    override fun createConfigurationContext(overrideConfiguration: Configuration): Context {
        val context = super.createConfigurationContext(
            overrideConfiguration
        )
        // Contexts made for a configuration override also pass through LocaleHelper.applyLocale,
        // not only the base context.
        return LocaleHelper.applyLocale(context)
    }

    override fun getApplicationContext(): Context {
        return localeHelper.applyApplicationContext(super.getApplicationContext())
    }

    override fun getDelegate(): AppCompatDelegate {
        // Each call wraps the superclass delegate through the helper.
        return localeHelper.createDelegate(super.getDelegate())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate()
        localeHelper.updateLayoutDirection(this)

        // Kept after the helper call so the superclass's creation sees what the helper changed on
        // this activity.
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()

        // Runs after super.onResume, using the same helper that updateCurrentLocale fed in
        // onPause.
        localeHelper.recreateIfLocaleChanged(this)
    }

    override fun onPause() {
        super.onPause()

        localeHelper.updateCurrentLocale()
    }

    fun updateLocale(locale: Locale, recreate: Boolean) {
        // The recreate flag is passed straight to the helper together with this activity.
        localeHelper.setAppLocale(this, locale, recreate)
    }
}
