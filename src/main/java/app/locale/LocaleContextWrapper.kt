/*
 * Forwards to LocaleHelper.applyLocale; applyContextLocale throws away the wrapped context and
 * keeps only the side effect of setting the default locale on the first call.
 */
package app.locale

import android.content.Context

class LocaleContextWrapper {
    fun wrapBaseContext(base: Context): Context {
        return LocaleHelper.applyLocale(base)
    }

    fun wrapContextLocale(context: Context): Context {
        return LocaleHelper.applyLocale(context)
    }

    fun applyContextLocale(context: Context) {
        LocaleHelper.applyLocale(context)
    }
}
