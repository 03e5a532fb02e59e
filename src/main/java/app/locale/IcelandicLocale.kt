/*
 * Builds an Icelandic locale for Iceland each time it is called as a function.
 */
package app.locale

import java.util.Locale

internal object IcelandicLocale : Function0<Locale> {
    override operator fun invoke(): Locale {
        return Locale("is", "IS")
    }
}
