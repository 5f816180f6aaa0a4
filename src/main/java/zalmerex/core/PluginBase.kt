/*
 * Base for plugins registered through WebCore.registerPlugin. handleMessage receives already
 * parsed JSON and may throw JSONException.
 */
package zalmerex.core

import org.json.JSONException
import org.json.JSONObject

abstract class PluginBase(val core:WebCore) {

    @Throws(JSONException::class)
    abstract fun handleMessage(json: JSONObject, callback: JsCallback)
}
