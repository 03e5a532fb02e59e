/*
 * Returns PrettyJsonWriter when the Json configuration enables prettyPrint, and a plain JsonWriter
 * otherwise.
 */
package json.writer

import kotlinx.serialization.json.Json

public object JsonWriterFactory {

  @JvmStatic
  public fun createWriter(sb: JsonOutput, json: Json): JsonWriter =
    if (json.configuration.prettyPrint) {
      PrettyJsonWriter(sb, json)
    } else {
      JsonWriter(sb)
    }
}
