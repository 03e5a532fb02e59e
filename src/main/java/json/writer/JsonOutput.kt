package json.writer

/**
 * The text a JsonWriter writes to: numbers and characters as they are, raw text unchanged, and
 * strings quoted with JSON's escapes. toString() gives what the output holds when it is a
 * StringBuilder (the default).
 */
public class JsonOutput(private val out: Appendable = StringBuilder()) {

    public fun append(value: Long) {
        out.append(value.toString())
    }

    public fun append(value: Char) {
        out.append(value)
    }

    public fun appendRaw(value: String) {
        out.append(value)
    }

    public fun appendString(value: String) {
        out.append('"')
        for (c in value) {
            when (c) {
                '"' -> out.append("\\\"")
                '\\' -> out.append("\\\\")
                '\n' -> out.append("\\n")
                '\r' -> out.append("\\r")
                '\t' -> out.append("\\t")
                '\b' -> out.append("\\b")
                '\u000C' -> out.append("\\f")
                else -> if (c < ' ') out.append("\\u%04x".format(c.code)) else out.append(c)
            }
        }
        out.append('"')
    }

    override fun toString(): String = out.toString()
}
