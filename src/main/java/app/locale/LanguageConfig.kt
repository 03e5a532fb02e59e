/*
 * Lists language codes written right to left, with older forms such as iw and ji included.
 */
package app.locale

/** Languages written right to left. */
object LanguageConfig {
    fun rtlLanguages(): Collection<String> = setOf("ar", "fa", "he", "iw", "ur", "yi", "ji", "ps", "sd", "ug")
}
