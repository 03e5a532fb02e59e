/*
 * Builds an Italian locale for Italy each time it is called as a function.
 */
package app.locale

import java.util.Locale

internal object ItalianLocale : Function0<Locale> {
    override operator fun invoke(): Locale {
        return Locale("it", "IT")
    }
}
