/*
 * Serializes OkHttp headers into a JSON object string keyed by header name.
 */
package app.network.db

import okhttp3.Headers
import org.json.JSONObject
import java.nio.charset.Charset

object HeaderUtils {
    @JvmField
    val UTF8: Charset = Charset.forName("UTF-8")

    fun headersToJson(headers: Headers): String {
        val headerObject = JSONObject()
        for (name in headers.names()) {
            // Repeated headers keep only their last value.
            headerObject.put(name, headers[name])
        }
        return headerObject.toString()
    }
}
