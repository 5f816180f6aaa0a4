package app.json

import org.json.JSONObject

object JsonBuilder {
  @JvmStatic
  fun build(vararg pairs: Pair<String, Any?>) : JSONObject {
    val obj = JSONObject()

    // A repeated key overwrites the earlier value. No pairs gives {}.
    for (p in pairs) {
      obj.put(p.first, p.second)
    }
    return obj
  }
}
