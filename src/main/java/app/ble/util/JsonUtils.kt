/*
 * Builds a JSONObject from pairs in order, so a later duplicate key overwrites an earlier one.
 */
package app.ble.util

import org.json.JSONObject

fun toJsonObject(vararg pairs: Pair<String, Any?>): JSONObject {
    val jsonObject = JSONObject()
    pairs.forEach {
        jsonObject.put(it.first, it.second)
    }
    return jsonObject
}
