package locale

import app.locale.HindiLocale
import app.locale.IndonesianLocale
import java.util.Locale

/** The locales of the languages offered on the language screen. */
object AppLocales {
    val english: Locale = Locale("en")
    val hindi: Locale = HindiLocale()
    val gujarati: Locale = Locale("gu", "IN")
    val afrikaans: Locale = Locale("af")
    val indonesian: Locale = IndonesianLocale()
    val nyanja: Locale = Locale("ny")
    val russian: Locale = Locale("ru")
    val shona: Locale = Locale("sn")
    val swahili: Locale = Locale("sw")
    val malay: Locale = Locale("ms")
}
