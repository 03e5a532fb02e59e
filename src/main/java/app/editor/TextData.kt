/*
 * Holds one text overlay's content, styling and position; id defaults to System.nanoTime() and
 * photoIndex to -1 when not given.
 */
package app.editor

data class TextData(
    val id: Long = System.nanoTime(),
    var text: String,
    var font: Font,
    var fontSize: Float,
    var fontColor: Int,
    var backColor: Int? = null,
    var xPosition: Float,
    var yPosition: Float,
    val isLocation: Boolean,
    val photoIndex: Int = -1,
    var isBold: Boolean = false,
    var isItalic: Boolean = false,
    var isUnderline: Boolean = false,
    var hasOutline: Boolean = false
)
