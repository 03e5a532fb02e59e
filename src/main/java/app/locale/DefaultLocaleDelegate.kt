/*
 * Implements LocaleDelegate by forwarding locale work to LocaleHelper and keeping a snapshot of
 * the locale last seen. updateCurrentLocale and setAppLocale refresh that snapshot, and
 * recreateIfLocaleChanged compares it with the process default to decide whether the activity must
 * be recreated. createDelegate wraps the AppCompat delegate once and reuses that wrapper
 * afterwards.
 */
package app.locale

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.app.LocaleHelperAppCompatDelegate
import java.util.Locale

class DefaultLocaleDelegate : LocaleDelegate {
    private var appCompatDelegate: AppCompatDelegate? = null
    /**
     * Snapshot taken when the object is built; it drifts from Locale.getDefault when LocaleHelper
     * changes the default elsewhere.
     */
    private var currentLocale = Locale.getDefault()

    override fun attachBaseContext(newBase: Context): Context {
        return LocaleHelper.applyLocale(newBase)
    }

    override fun updateCurrentLocale() {
        currentLocale = Locale.getDefault()
    }

    override fun updateLayoutDirection(activity: Activity) {
        val decorView: View = activity.window.decorView
        val isRtl = LocaleHelper.isRtlLanguage(Locale.getDefault())
        decorView.layoutDirection =
            if (isRtl) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR
    }

    /**
     * Only the first delegate passed in is wrapped; later calls return the cached wrapper and
     * ignore their argument.
     */
    override fun createDelegate(delegate: AppCompatDelegate): AppCompatDelegate {
        return appCompatDelegate ?: LocaleHelperAppCompatDelegate(delegate).apply {
            appCompatDelegate = this
        }
    }

    override fun applyApplicationContext(applicationContext: Context) = applicationContext

    override fun recreateIfLocaleChanged(activity: Activity) {
        if (currentLocale == Locale.getDefault()) return
        activity.recreate()
    }

    /**
     * LocaleHelper.setLocale saves the choice and sets the default before the snapshot is updated,
     * so a following recreateIfLocaleChanged sees no change.
     */
    override fun setAppLocale(
        activity: Activity,
        newLocale: Locale,
        recreateActivity: Boolean,
    ) {
        LocaleHelper.setLocale(activity, newLocale)
        currentLocale = newLocale
        if (recreateActivity) {
            activity.recreate()
        }
    }
}
