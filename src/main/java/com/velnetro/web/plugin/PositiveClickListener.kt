/*
 * Reports a positive-button press to JavaScript as success JSON with click 0 and code 0, which
 * tells it apart from the negative button's click 1.
 */
package com.velnetro.web.plugin

import android.content.DialogInterface
import zalmerex.core.JsCallback
import org.json.JSONObject

class PositiveClickListener(val callBack: JsCallback) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        val result = JSONObject()

        result.put("click", 0)
        result.put("code", 0)
        callBack.successJson(result)
    }
}
