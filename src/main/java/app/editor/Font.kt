/*
 * Holds a font's name and path string as one immutable value.
 */
package app.editor

data class Font(
    val fontName: String,
    val fontPath: String
)
