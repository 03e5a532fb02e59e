/*
 * When quoted is true, strings go through the base writeString; otherwise they are written raw,
 * without added quotes.
 */
package json.writer

public class QuotedStringWriter(
  writer: JsonOutput,
  private val quoted: Boolean,
) : JsonWriter(writer) {

  override fun writeString(value: String) {
    if (quoted) {
      super.writeString(value)
    } else {
      writeRaw(value)
    }
  }
}
