/*
 * Builds a JSONObject from pairs in argument order; a repeated key keeps the later value.
 */
package app.json

import org.json.JSONObject

object JsonBuilder {
  @JvmStatic
  fun build(vararg pairs: Pair<String, Any?>) : JSONObject {
    val json = JSONObject()

    for (pair in pairs) {
      json.put(pair.first, pair.second)
    }
    return json
  }
}
