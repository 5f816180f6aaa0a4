package util.json

import org.json.JSONObject

fun toJsonObject(vararg pairs: Pair<String, Any?>): JSONObject {
    val jo = JSONObject()
    for (arg in pairs) {
        jo.put(arg.first, arg.second)
    }
    return jo
}
