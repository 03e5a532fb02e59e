/*
 * Builds a Hungarian locale for Hungary each time it is called as a function.
 */
package app.locale

import java.util.Locale

internal object HungarianLocale : Function0<Locale> {
    override operator fun invoke(): Locale {
        return Locale("hu", "HU")
    }
}
