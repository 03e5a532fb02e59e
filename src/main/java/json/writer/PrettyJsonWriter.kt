/*
 * Adds newlines, indentation and spaces to the base output, tracking nesting depth in indentLevel.
 */
package json.writer

import kotlinx.serialization.json.Json

public class PrettyJsonWriter(
  writer: JsonOutput,
  private val json: Json,
) : JsonWriter(writer) {

  private var indentLevel: Int = 0

  override fun beginBlock() {
    super.beginBlock()
    indentLevel++
  }

  override fun decreaseIndent() {
    // Depth goes down only here; endBlock itself never changes indentLevel.
    indentLevel--
  }

  // Starts a new line indented once per nesting level
  override fun endBlock() {
    super.endBlock()
    writeRaw("\n")
    // With indentLevel 2 and a four-space prettyPrintIndent, eight spaces follow the newline.
    repeat(indentLevel) { writeRaw(json.configuration.prettyPrintIndent) }
  }

  override fun writeSpace() {
    writeChar(' ')
  }
}
