/*
 * Registers four window-related handlers on core when the plugin initialises, each answering a
 * message name sent by the page. The status-bar query replies with the height and whether drawing
 * under the status bar is supported. open_window passes the message on through the plugin manager.
 * move_to_background and set_windows_orientation act on app.activity, the first through a
 * UI-thread post and the second directly on the calling thread.
 */
package com.velnetro.web.plugin

import android.content.pm.ActivityInfo
import android.os.Build
import app.logger.LogManager
import zalmerex.core.JsCallback
import zalmerex.core.Logger
import zalmerex.core.Plugin
import zalmerex.core.PluginBase
import zalmerex.core.util.StatusBarHelper
import util.json.toJsonObject
import org.json.JSONObject

class WindowsPlugin : Plugin() {
    override fun onPluginInit() {
        super.onPluginInit()
        core.registerPlugin("get_status_bar_height", object : PluginBase(core) {
            override fun handleMessage(json: JSONObject, jsCallBack: JsCallback) {

                val height = StatusBarHelper.getStatusBarHeight(app.context)
                Logger.info("call get_status_bar_height : " + height + " ")

                // support_draw_status_bar is 1 from API 23 (M) upward and 0 below; for example, on
                // API 22 the page gets code 0, the height, and support_draw_status_bar 0.
                jsCallBack.successJson(toJsonObject("code" to 0, "height" to height, "support_draw_status_bar" to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 1 else 0))


            }
        })

        core.registerPlugin("open_window", object : PluginBase(core) {
            override fun handleMessage(json: JSONObject, jsCallBack: JsCallback) {
                // getString throws when url is absent, so nothing is dispatched in that case.
                val url = json.getString("url")
                val showToolBar = json.optInt("showToolbar", 1)
                val title = json.optString("title", null)
                val toolbarColor = json.optInt("toolbarColor", 0)
                // The unchanged json is passed on under the same message name.
                core.pluginManager.dispatchMessage("open_window", json)
            }
        })

        core.registerPlugin("move_to_background", object : PluginBase(core) {
            override fun handleMessage(json: JSONObject, jsCallBack: JsCallback) {
                LogManager.debug("call app move_to_background")

                app.activity.runOnUiThread(object : Runnable {
                    override fun run() {
                        // Passing true moves the task back even when this activity is not the root
                        // of its task.
                        app.activity.moveTaskToBack(true)

                    }
                })
            }
        })

        core.registerPlugin("set_windows_orientation", object : PluginBase(core) {
            override fun handleMessage(json: JSONObject, jsCallBack: JsCallback) {
                // getInt throws when app_orientation is absent, so no reply is sent; 1 selects
                // landscape, and any other value, such as 0 or 2, selects portrait.
                val mode = json.getInt("app_orientation")

                if (mode == 1) {
                    // The orientation is assigned only when it differs, so a repeated request does
                    // nothing.
                    if (app.activity.requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                        app.activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    }
                } else {
                    if (app.activity.requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                        app.activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    }
                }

                // The reply is sent after the orientation request and carries what toJsonObject()
                // builds with no pairs.
                jsCallBack.successJson(toJsonObject())
            }
        })

    }


}
