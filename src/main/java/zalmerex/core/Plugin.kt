/*
 * Base class for plugins. The host calls init to set app and core. Page calls then reach the
 * plugin through execute, and lifecycle, intent, permission and URL events reach it through the
 * open hooks, which do nothing by default.
 */
package zalmerex.core

import android.content.Intent
import android.os.Bundle
import org.json.JSONArray
import org.json.JSONException

open class Plugin {

    lateinit var app: PluginHost

    lateinit var core: WebCore

    open fun canHandleBack(): Boolean {
        return false
    }

    @Throws(JSONException::class)
    open fun execute(action: String, rawArgs: String, callBack: JsCallback): Boolean {
        return this.executeAction(action, JSONArray(rawArgs), callBack)
    }

    /**
     * The default ignores the action and callback and returns true; subclasses override it to
     * handle actions.
     */
    open fun executeAction(action: String, args: JSONArray, callBack: JsCallback):Boolean {
        return true
    }

    /**
     * app and core are lateinit, so reading them before init throws. They are set before
     * onPluginInit runs, so that hook may already use them.
     */
    fun init(servicename: String, app: PluginHost, core: WebCore) {
        Logger.info("plugin $servicename performOnInit")
        this.app = app
        this.core = core
        onPluginInit()
    }

    open fun onPluginInit() {}

    open fun onStart() {}

    open fun onPause() {}

    open fun onStop() {}

    open fun onDestroy() {}

    open fun onMessage(message: String, data: Any?): Any? {
        return null
    }

    open fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
    }

    open fun onNewIntent(intent: Intent?) {}

    open fun onResume() {}

    open fun onSaveState(bundle: Bundle?) {}

    open fun onPermissionResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {}

    open fun interceptRequest(url: String): WebEngine.WebResponse? {
        return null
    }

    open fun shouldOverrideUrl(url: String): Boolean {
        return false
    }
}
