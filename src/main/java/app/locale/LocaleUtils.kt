/*
 * Reads and writes the locale held in a Configuration, and reads it from a Context's resources.
 */
package app.locale

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

fun Context.getContextLocale(): Locale {
    return resources.configuration.getConfigurationLocale()
}

fun Configuration.getConfigurationLocale(): Locale {
    // Returns the first entry of the configuration's locale list, the primary locale.
    return locales[0]
}

fun Configuration.setConfigurationLocale(locale: Locale) {
    setLocale(locale)
}
