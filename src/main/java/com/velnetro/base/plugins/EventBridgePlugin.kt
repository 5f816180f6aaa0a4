/*
 * Registers a "dispatch_event" handler that routes JS events by their "event" name. A login event
 * flushes the web engine's cookies on an IO coroutine. A logout event clears the cookies and then
 * flushes them on the calling thread. A debug event is forwarded to the plugin manager. Any other
 * name gets an error reply and a debug log, while the three known events send no reply through
 * jsCallBack.
 */
package com.velnetro.base.plugins

import zalmerex.core.JsCallback
import zalmerex.core.Logger
import zalmerex.core.Plugin
import zalmerex.core.PluginBase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class EventBridgePlugin : Plugin() {
    override fun onPluginInit() {
        super.onPluginInit()

        core.registerPlugin("dispatch_event", object : PluginBase(core) {
            override fun handleMessage(json: JSONObject, jsCallBack: JsCallback) {
                // If "event" is missing, getString throws JSONException before any branch runs.
                when (json.getString("event")) {
                    "event_login" -> {
                        syncCookie()
                    }
                    "event_logout" -> {
                        clearCookie()
                    }
                    "event_app_debug" -> {
                        try {
                            // Errors from the forwarded message are printed and swallowed, so this
                            // branch never throws back to the caller.
                            core.pluginManager.dispatchMessage("event_app_debug", null)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    else -> {
                        jsCallBack.error("参数错误")
                        Logger.debug("参数错误: ERPPlugin.dispatch_event , data" + json.toString())
                    }
                }
            }
        })
    }

    /**
     * 退出登录时，清空cookie
     */
    private fun clearCookie() {
        val startTimeMillis = System.currentTimeMillis()
        // Cookies are cleared before the flush, so the emptied store is what gets written.
        core.engine.cookies.clearCookies()
        core.engine.cookies.flush()
        val endTimeMillis = System.currentTimeMillis()
        // For example, a start time of 1000 and an end time of 1012 log "clearCookie take 12 ms"
        // along with the current thread's name.
        Logger.info("clearCookie take ${endTimeMillis - startTimeMillis} ms,thread${Thread.currentThread().name}")
    }

    /**
     * 登录时，同步cookie到文件中
     */
    private fun syncCookie() {
        // The coroutine is not tied to the plugin and is never awaited, so the handler returns
        // before the flush finishes.
        GlobalScope.launch(Dispatchers.IO) {
            val startTimeMillis = System.currentTimeMillis()
            core.engine.cookies.flush()
            val endTimeMillis = System.currentTimeMillis()
            Logger.info("flush cookie take ${endTimeMillis - startTimeMillis} ms,thread${Thread.currentThread().name}")
        }
    }
}
