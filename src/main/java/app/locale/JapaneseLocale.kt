/*
 * Builds a Japanese locale for Japan each time it is called as a function.
 */
package app.locale

import java.util.Locale

internal object JapaneseLocale : Function0<Locale> {
    override operator fun invoke(): Locale {
        return Locale("ja", "JP")
    }
}
