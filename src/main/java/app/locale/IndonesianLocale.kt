/*
 * Builds an Indonesian locale that is keyed by language alone and has no country part.
 */
package app.locale

import java.util.Locale

internal object IndonesianLocale : Function0<Locale> {
    override operator fun invoke(): Locale {
        return Locale("in")
    }
}
