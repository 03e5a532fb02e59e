/*
 * Stores the chosen language and country in private shared preferences and applies them by setting
 * the JVM default locale and building a context with a matching configuration. applyLocale loads
 * the saved locale into the default only once per process, and later calls reuse whatever the
 * default is by then. setLocale saves a new choice, makes it the default at once and returns a
 * wrapped context.
 */
package app.locale

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import java.util.Locale

object LocaleHelper {

    private const val SELECTED_LANGUAGE = "Locale.Helper.Selected.Language"
    private const val SELECTED_COUNTRY = "Locale.Helper.Selected.Country"

    @SuppressLint("ConstantLocale")
    private val defaultLocale = Locale.getDefault()

    private fun getPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(LocaleHelper::class.java.name, Context.MODE_PRIVATE)
    }

    /**
     * Missing keys fall back to the current default's language and country, so nothing saved
     * yields the default locale; a stored null also returns the default.
     */
    private fun getSavedLocale(context: Context): Locale {
        val prefs = getPreferences(context)
        val locale = Locale.getDefault()
        return Locale(
            prefs.getString(SELECTED_LANGUAGE, locale.language) ?: return locale,
            prefs.getString(SELECTED_COUNTRY, locale.country) ?: return locale,
        )
    }

    private fun saveLocale(context: Context, locale: Locale?) {
        if (locale == null) return
        getPreferences(context).edit()
            .putString(SELECTED_LANGUAGE, locale.language)
            .putString(SELECTED_COUNTRY, locale.country)
            .apply()
    }

    /**
     * Only an Application already using the target locale is returned as is; every other context
     * gets a new configuration context, with layout direction set from the locale.
     */
    private fun wrapContext(context: Context, locale: Locale): Context {
        if (context.getContextLocale() == locale && context is Application) {
            return context
        }

        val config = Configuration(context.resources.configuration)
        config.setConfigurationLocale(locale)
        config.setLayoutDirection(locale)

        return context.createConfigurationContext(config)
    }

    fun getLocale(context: Context): Locale {
        return getSavedLocale(context)
    }

    /**
     * Process-wide flag for applyLocale; setLocale never resets it, since it sets the default
     * itself.
     */
    private var localeApplied = false

    /**
     * Compares only the language code, so the country part of the locale has no effect.
     */
    fun isRtlLanguage(locale: Locale) = locale.language in LanguageConfig.rtlLanguages()

    fun applyLocale(context: Context): Context {
        if (!localeApplied) {
            Locale.setDefault(getSavedLocale(context))
            localeApplied = true
        }

        val locale = Locale.getDefault()
        return wrapContext(context, locale)
    }

    fun setLocale(context: Context, locale: Locale): Context {
        saveLocale(context, locale)
        Locale.setDefault(locale)
        return wrapContext(context, locale)
    }
}
