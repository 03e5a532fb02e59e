/*
 * Sends one fixed sequence of calls to the writer that JsonWriterFactory makes for a Json instance
 * and checks the text, once compact and once pretty-printed with a two-space indent.
 */
package json.writer

import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test

class JsonWriterFactoryTest {

    // {"name": <a string with a quote, a backslash and a newline>, "sizes": [1, 2]}
    private fun write(json: Json): String {
        val out = JsonOutput()
        val w = JsonWriterFactory.createWriter(out, json)
        w.writeChar('{'); w.beginBlock()
        w.endBlock(); w.writeString("name"); w.writeChar(':'); w.writeSpace(); w.writeString("say \"hi\"\\\n")
        w.writeChar(','); w.endBlock(); w.writeString("sizes"); w.writeChar(':'); w.writeSpace()
        w.writeChar('['); w.beginBlock()
        w.endBlock(); w.writeInt(1); w.writeChar(','); w.endBlock(); w.writeLong(2)
        // As the expected text shows, endBlock starts a new indented line only when pretty
        // printing, and writeSpace adds nothing in compact output; decreaseIndent comes first so
        // the closing bracket lands at its opener's indent.
        w.decreaseIndent(); w.endBlock(); w.writeChar(']')
        w.decreaseIndent(); w.endBlock(); w.writeChar('}')
        return out.toString()
    }

    @Test
    fun writesCompactAndPrettyJson() {
        assertEquals("""{"name":"say \"hi\"\\\n","sizes":[1,2]}""", write(Json))
        assertEquals(
            "{\n  \"name\": \"say \\\"hi\\\"\\\\\\n\",\n  \"sizes\": [\n    1,\n    2\n  ]\n}",
            write(Json { prettyPrint = true; prettyPrintIndent = "  " }),
        )
    }
}
