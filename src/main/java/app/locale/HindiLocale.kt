/*
 * Builds a Hindi locale for India each time it is called as a function.
 */
package app.locale

import java.util.Locale

internal object HindiLocale : Function0<Locale> {
    override operator fun invoke(): Locale {
        return Locale("hi", "IN")
    }
}
