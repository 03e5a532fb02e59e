package json.writer

public class UnsignedJsonWriter(
  writer: JsonOutput,
  // When true, the unsigned values are written as quoted strings
  private val quoted: Boolean,
) : JsonWriter(writer) {

  /**
   * Bits are reread as unsigned, e.g. byte -1 writes 255 and Int -1 writes 4294967295; when
   * quoted is true the text goes through writeString.
   */
  override fun writeByte(value: Byte) {
    val string = value.toUByte().toString()
    if (quoted) {
      writeString(string)
    } else {
      writeRaw(string)
    }
  }

  override fun writeInt(value: Int) {
    val uInt = value.toUInt()
    if (quoted) {
      writeString(uInt.toString())
    } else {
      writeRaw(uInt.toString())
    }
  }

  override fun writeLong(value: Long) {
    val uLong = value.toULong()
    if (quoted) {
      writeString(uLong.toString())
    } else {
      writeRaw(uLong.toString())
    }
  }

  override fun writeShort(value: Short) {
    val string = value.toUShort().toString()
    if (quoted) {
      writeString(string)
    } else {
      writeRaw(string)
    }
  }
}
