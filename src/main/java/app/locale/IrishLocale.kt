/*
 * Builds an Irish locale for Ireland each time it is called as a function.
 */
package app.locale

import java.util.Locale

internal object IrishLocale : Function0<Locale> {
    override operator fun invoke(): Locale {
        return Locale("ga", "IE")
    }
}
