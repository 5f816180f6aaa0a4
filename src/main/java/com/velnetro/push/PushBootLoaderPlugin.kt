/*
 * Host-side plugin that starts the push SDK in two steps. It calls preInit as soon as the plugin
 * is ready, but full initialize waits until the "accept_privacy_policy" message arrives. It logs
 * executeRaw and executeArray calls and then passes them to the base class. It also declares
 * PushPlugin as its child plugin.
 */
package com.velnetro.push

import com.igexin.sdk.PushManager
import com.velnetro.web.ApplicationPlugin

import lib.core.log.Logger
import lib.core.web.JsCallBack
import lib.core.web.PluginInfo

import org.json.JSONArray
import org.json.JSONException

class PushBootLoaderPlugin : ApplicationPlugin() {

    @Throws(JSONException::class)
    override fun executeRaw(action: String, rawArgs: String, callBack: JsCallBack): Boolean {
        Logger.d("PushBootLoaderPlugin,execute $action,rawArgs args:$rawArgs")
        return super.executeRaw(action, rawArgs, callBack)
    }

    override fun executeArray(action: String, args: JSONArray, callBack: JsCallBack): Boolean {
        Logger.d("PushBootLoaderPlugin,execute $action,array args:$args")
        return super.executeArray(action, args, callBack)
    }

    override fun onMessage(message: String, extra: Any?): Any? {
        Logger.d("PushBootLoaderPlugin onMessage:$message,extra:$extra")
        if (message == "accept_privacy_policy") {
            // The client id is read here only so it can be logged, and the value is not used.
            val clientid = PushManager.getInstance().getClientid(getHost().context)
            Logger.d("PushBootLoaderPlugin clientId test :${clientid}")
            // Calling initialize only after the privacy message keeps full SDK start-up behind the
            // user's acceptance. Every other message just goes to the base class.
            PushManager.getInstance().initialize(getHost().context)
        }
        return super.onMessage(message, extra)
    }

    override fun onPluginReady() {
        super.onPluginReady()
        Logger.d("PushBootLoaderPlugin onAppCrate")
        // Only preInit runs at plugin-ready time.
        PushManager.getInstance().preInit(getHost().context)
    }

    override fun getPlugins(): List<PluginInfo> {
        // PushPlugin is referenced by its fully qualified class name in a string. Renaming or
        // moving that class will not cause a compile error here.
        return listOf(PluginInfo("push_child_plugin", "com.velnetro.push.PushPlugin", true))
    }
}
