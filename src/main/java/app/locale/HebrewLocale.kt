/*
 * Builds a Hebrew locale for Israel each time it is called as a function.
 */
package app.locale

import java.util.Locale

internal object HebrewLocale : Function0<Locale> {
    override operator fun invoke(): Locale {
        return Locale("he", "IL")
    }
}
