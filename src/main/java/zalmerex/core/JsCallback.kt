package zalmerex.core

import org.json.JSONObject

/**
 * Answers one page call: every result goes back through WebCore.sendResult under the call's
 * callbackId. A result marked handled keeps the page-side callback for further answers.
 */
class JsCallback(val callbackId: String, private val core: WebCore) {

    fun send(result: JsResult) {
        core.sendResult(result, callbackId)
    }

    fun success(msg: String) {
        send(JsResult.success(msg))
    }

    fun successJson(json: JSONObject) {
        send(JsResult.fromJson(json))
    }

    fun error(msg: String, code: Int = 1000) {
        send(JsResult.createError(msg, code))
    }
}
