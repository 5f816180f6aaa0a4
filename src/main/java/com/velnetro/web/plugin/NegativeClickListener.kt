/*
 * Reports a negative-button press to JavaScript as success JSON {code: 0, click: 1}; the positive
 * button differs only in click being 0.
 */
package com.velnetro.web.plugin

import android.content.DialogInterface
import zalmerex.core.JsCallback
import org.json.JSONObject

class NegativeClickListener(val callBack: JsCallback) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        val result = JSONObject()

        result.put("code", 0)
        result.put("click", 1)
        callBack.successJson(result)
    }
}
