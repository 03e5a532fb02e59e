/*
 * Turns primitive values into text on a JsonOutput. The block, indent and space hooks are no-ops
 * or flag updates that subclasses extend. isWritingFirst is set true by beginBlock and false by
 * endBlock.
 */
package json.writer

public open class JsonWriter(
  @JvmField
  public val writer: JsonOutput,
) {

  public open fun beginBlock() {
    isWritingFirst = true
  }

  public var isWritingFirst: Boolean = true
    protected set

  public open fun decreaseIndent() {}

  public open fun endBlock() {
    isWritingFirst = false
  }

  public open fun writeBoolean(value: Boolean) {
    // Booleans, and the doubles and floats below, are written unquoted with appendRaw using their
    // toString text.
    writer.appendRaw(value.toString())
  }

  public open fun writeByte(value: Byte) {
    // Byte, and likewise Short and Int, are widened to Long so that a single append overload
    // handles every integer type.
    writer.append(value.toLong())
  }

  public fun writeChar(value: Char) {
    writer.append(value)
  }

  public open fun writeDouble(value: Double) {
    writer.appendRaw(value.toString())
  }

  public open fun writeFloat(value: Float) {
    writer.appendRaw(value.toString())
  }

  public open fun writeInt(value: Int) {
    writer.append(value.toLong())
  }

  public open fun writeLong(value: Long) {
    writer.append(value)
  }

  public fun writeRaw(v: String) {
    writer.appendRaw(v)
  }

  public open fun writeShort(value: Short) {
    writer.append(value.toLong())
  }

  public open fun writeSpace() {}

  public open fun writeString(value: String) {
    writer.appendString(value)
  }
}
