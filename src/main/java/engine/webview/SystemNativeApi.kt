/*
 * Exposes methods that page JavaScript can call through the WebView. Handler calls and plugin
 * calls are forwarded to the JsBridge together with their callback ids, so that results can be
 * routed back to the calling script.
 */
package engine.webview

import android.webkit.JavascriptInterface
import zalmerex.core.JsBridge
import zalmerex.core.Logger

class SystemNativeApi(private val bridge: JsBridge) {

    @JavascriptInterface
    fun callHandler(handler: String, callbackId: String, args: String?) {
        Logger.info("SystemNativeApi.callHandler(handler:$handler,callBackId:$callbackId),args:$args")
        bridge.sendToHandler(handler, callbackId, args)
    }

    @JavascriptInterface
    fun exec(service: String, action: String, callbackId: String, args: String?): String {
        Logger.info("SystemNativeApi.exec(service:$service,action:$action,callBackId:$callbackId),args:$args")

        // A missing argument list becomes the text of an empty JSON array, so callPlugin never
        // gets null and a call without arguments receives an empty array.
        var nArgs = args
        if (nArgs == null) {
            val array = org.json.JSONArray()
            nArgs = array.toString()
        }
        return bridge.callPlugin(service, action, callbackId, nArgs)
    }

    // No messages are queued on the native side, so there is never anything to return.
    @JavascriptInterface
    fun retrieveJsMessages(index: Int, flag: Boolean): String {
        return ""
    }
}
