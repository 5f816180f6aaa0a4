/*
 * Wraps a plugin outcome as an outer status plus JSON text: the builders put the caller-visible
 * "code" and "msg" inside the JSON string held in msg, while the outer code is 1 for success and
 * fromJson and -1 for createError.
 */
package zalmerex.core

import org.json.JSONObject

/**
 * 插件执行结果
 * {code:0, msg: ...}
 * 0 : 成功
 */
class JsResult {
    val code: Int
    val msg: String
    var handled = false

    internal constructor(code: Int, note: String) {
        this.code = code
        this.msg = note
    }

    internal constructor(code: Int, note: JSONObject) {
        this.code = code
        this.msg = note.toString()
    }

    companion object {
        fun of(json: JSONObject): JsResult {
            return fromJson(json)
        }

        /**
         * Adds a default "code" of 0 to the caller's own object when it is missing, so the passed
         * JSONObject is changed.
         */
        fun fromJson(json: JSONObject): JsResult {
            if (!json.has("code")) {
                json.put("code", 0)
            }
            return JsResult(1, json)
        }

        fun success(msg: String): JsResult {
            val json = JSONObject()
            json.put("code", 0)
            json.put("msg", msg)
            return JsResult(1, json.toString())
        }

        /**
         * For example, createError("x") gives outer code -1 and a msg whose JSON has code 1000 and
         * msg "x".
         */
        fun createError(msg: String, code: Int = 1000): JsResult {
            val json = JSONObject()
            json.put("code", code)
            json.put("msg", msg)
            return JsResult(-1, json.toString())
        }
    }
}
