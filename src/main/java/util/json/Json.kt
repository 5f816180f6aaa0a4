/*
 * Builds a JSONObject from key/value pairs in order, so a repeated key keeps its last value.
 */
package util.json

import org.json.JSONObject

fun toJsonObject(vararg pairs: Pair<String, Any?>): JSONObject {
    val json = JSONObject()
    for (pair in pairs) {
        json.put(pair.first, pair.second)
    }
    return json
}
