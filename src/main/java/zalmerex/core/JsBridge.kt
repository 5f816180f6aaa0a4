/*
 * Builds the JavaScript that passes calls between native code and the page's kmbridge object.
 * Calls into the page run through the engine's evaluateJavascript or loadUrl, and each string
 * argument is first passed through JSONObject.quote. Calls coming from the page go on to the
 * PluginManager. encodeCallback only builds the callback script and leaves running it to the
 * caller.
 */
package zalmerex.core

import com.velnetro.web.PluginManager
import java.util.UUID
import org.json.JSONObject
import util.json.AssetLoader

class JsBridge(val pluginManager: PluginManager, messageQueue: MessageQueue, val engine: WebEngine) {

    /**
     * Read from assets only on first access, so each bridge loads the script once.
     */
    val bridgeJs: String by lazy {
        AssetLoader.load(engine.view.context, "kmbridge.js")
    }

    fun sendToHandler(handler: String, callbackId: String?, data: String?) {
        // A null callback id becomes a random UUID, so the handler always receives an id.
        val id = callbackId ?: UUID.randomUUID().toString()
        pluginManager.callHandler(handler, id, data)
    }

    fun callJsHandler(handlerName: String, data: String? = null, callbackId: String? = null) {
        // With no data the page receives an empty JSON object.
        val json = data ?: JSONObject().toString()
        // quote turns each value into a JS string literal, so quotes inside the data cannot break
        // the call. A null callbackId is sent as an empty string.
        val js = String.format("javascript:kmbridge._callJsHandlerFromNative(%s,%s,%s);", JSONObject.quote(handlerName), JSONObject.quote(json), JSONObject.quote(callbackId ?: ""))
        Logger.info("callWebViewHandler Js Command==> $js")
        engine.evaluateJavascript(js, ResultLogger())
    }

    fun encodeCallback(message: BridgeMessage): String {
        // status is written as an integer and handled as 1 or 0.
        val js = String.format("javascript:kmbridge._handleCallBackFromNative(%s,%d,%s,%d);", JSONObject.quote(message.callbackId), message.status, JSONObject.quote(message.data), if (message.handled) 1 else 0)
        Logger.info("encodeMessage as Js Command==> $js")
        return js
    }

    fun callPlugin(service: String, action: String, callBackId: String, args: String): String {
        pluginManager.execPlugin(service, action, callBackId, args)
        // Always returns an empty string.
        return ""
    }

    fun loadBridge() {
        Logger.info("loadBridgeJs")
        engine.loadUrl("javascript:$bridgeJs")
    }
}
