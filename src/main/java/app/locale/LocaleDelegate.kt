/*
 * Declares what a locale helper does for an activity: wrap its base and application contexts, wrap
 * its AppCompatDelegate, set the layout direction, and switch the locale or recreate the activity
 * when the locale changed.
 */
package app.locale

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import java.util.Locale

/** What a locale-aware activity hands to its locale helper. */
interface LocaleDelegate {
    fun attachBaseContext(newBase: Context): Context
    fun updateCurrentLocale()
    fun updateLayoutDirection(activity: Activity)
    fun createDelegate(delegate: AppCompatDelegate): AppCompatDelegate
    fun applyApplicationContext(applicationContext: Context): Context
    fun recreateIfLocaleChanged(activity: Activity)
    fun setAppLocale(activity: Activity, newLocale: Locale, recreateActivity: Boolean)
}
