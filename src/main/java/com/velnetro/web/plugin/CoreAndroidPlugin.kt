/*
 * Bridges page requests to native Android actions. It shows an alert dialog whose button choice is
 * sent back to JavaScript, and it decides how the back key is handled. At init it registers four
 * named handlers on core: finish the activity, show a toast, claim the back button, and open a URL
 * outside the app. After a page sends override_key_event with backbutton, overrideBackButton is
 * set, and back presses go to the page instead of web history. Nothing in this class clears the
 * flag. The companion stores the web-core choice as an int preference.
 */
package com.velnetro.web.plugin

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import zalmerex.core.JsCallback
import zalmerex.core.Logger
import zalmerex.core.Plugin
import zalmerex.core.PluginBase
import org.json.JSONArray
import org.json.JSONObject

class CoreAndroidPlugin : Plugin() {
    /**
     * Changed only through setOverrideBackButton; when true, canHandleBack forwards the press to
     * the page as a backbutton event.
     */
    private var overrideBackButton = false

    /**
     * For alert, the dialog buttons answer callBack later; every action, alert included, still
     * falls through to the base implementation, whose result is returned.
     */
    override fun executeAction(action: String, args: JSONArray, callBack: JsCallback): Boolean {
        if (action == "alert") {
            // The activity is used as the dialog context because a dialog needs an activity
            // window.
            val builder = AlertDialog.Builder(app.activity)
                    .setMessage("Alert from js " + args.toString())
                    .setPositiveButton("确定", PositiveClickListener(callBack))
                    .setNegativeButton("取消", NegativeClickListener(callBack))
            builder.show()
        } else if (action == "notifyBridgeReady") {
            Logger.info("notifyBridgeReady")
        }
        return super.executeAction(action, args, callBack)
    }

    /**
     * The order matters: a page that has claimed the back button takes precedence over web
     * history, and returning false leaves the press to the caller.
     */
    override fun canHandleBack(): Boolean {
        if (overrideBackButton) {
            core.callHandler("backbutton", "{}")
            return true
        }
        if (core.canGoBack()) {
            Logger.info("call webview go back")
            core.goBack()
            return true
        }

        return false
    }

    override fun onPluginInit() {
        super.onPluginInit()
        Logger.info("CoreAndroidPlugin onInit ")

        // Success is reported at once, before the posted finish() runs on the UI thread.
        core.registerPlugin("exit_window", object : PluginBase(core) {
            override fun handleMessage(json: JSONObject, jsCallBack: JsCallback) {
                app.activity.runOnUiThread(object : Runnable {
                    override fun run() {
                        app.activity.finish()
                    }
                })
                jsCallBack.success("")
            }
        })


        // The toast is created on the UI thread; a missing text key shows an empty toast, and
        // success is sent only after show().
        core.registerPlugin("native_toast", object : PluginBase(core) {
            override fun handleMessage(json: JSONObject, jsCallBack: JsCallback) {
                app.activity.runOnUiThread(object : Runnable {
                    override fun run() {
                        Logger.info("CoreAndroidPlugin native_toast " + json.toString() + " , thread :" + Thread.currentThread().name + " ")
                        val text = json.optString("text", "")
                        val toast = Toast.makeText(app.context, text, Toast.LENGTH_LONG)
                        toast.show()

                        jsCallBack.success("toast success from app ")
                    }
                })

            }
        })


        core.registerPlugin("override_key_event", object : PluginBase(core) {
            override fun handleMessage(json: JSONObject, jsCallBack: JsCallback) {
                // A missing or non-array key_events is ignored and success is still returned;
                // menubutton and unknown names only log, so only backbutton changes behaviour.
                val events = json.optJSONArray("key_events")
                if (events != null) {
                    val count = events.length()
                    // With count 0 the range is 0..-1, which is empty, so no element is read.
                    for (i in 0..count - 1) {
                        val event = events.get(i)
                        // get returns Any, and == uses equals, so only string elements can match.
                        if (event == "backbutton") {
                            Logger.info("override_key_event backbutton")
                            setOverrideBackButton(true)
                        } else if (event == "menubutton") {
                            Logger.info("override_key_event menubutton")
                        }
                    }
                }
                jsCallBack.success("")

            }
        })

        /*
        * 把网页在系统浏览器打开
        */
        core.registerPlugin("open_in_system_browser", object : PluginBase(core) {
            override fun handleMessage(json: JSONObject, jsCallBack: JsCallback) {

                app.activity.runOnUiThread(object : Runnable {

                    override fun run() {
                        try {
                            // getString throws when url is absent; the catch below then swallows
                            // it, and the page gets no reply at all.
                            val url = json.getString("url")

                            Logger.info("CoreAndroidPlugin open_in_system_browser " + json.toString() + " ")

                            // Success is sent before openUrl, so a failure to start the activity
                            // is caught after the page has already been told it worked.
                            jsCallBack.success("")
                            openUrl(url)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                })

            }
        })

    }

    /**
     * Only tel: URLs are intercepted: "tel:123" is handed to ACTION_VIEW and true is returned, so
     * the web view does not load it.
     */
    override fun shouldOverrideUrl(url: String): Boolean {
        if (url.startsWith("tel:")) {
            val uri = Uri.parse(url)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            app.activity.startActivity(intent)
            return true
        }
        return super.shouldOverrideUrl(url)
    }

    fun openUrl(url: String) {
        val uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        // Clearing component and selector leaves the intent to be resolved by its action, data and
        // BROWSABLE category alone, with no explicit target.
        intent.component = null
        intent.selector = null
        app.activity.startActivity(intent)
    }

    fun setOverrideBackButton(override: Boolean) {
        overrideBackButton = override
    }

    /**
     * Helpers for reading and storing the chosen web core.
     */
    companion object {
        // The web core chosen on the settings screen (AppSettingActivity's WebModule).
        private const val KEY_X5_CORE = "key.use_x5_core"

        /**
         * The flag is stored as 1 or 0, and the default uses the same encoding, so an unset key
         * returns default unchanged.
         */
        fun isX5Core(context: android.content.Context, default: Boolean): Boolean =
            app.prefs.PreferenceStore.getInt(KEY_X5_CORE, if (default) 1 else 0) == 1

        fun setX5Core(context: android.content.Context, x5: Boolean) {
            app.prefs.PreferenceStore.putInt(KEY_X5_CORE, if (x5) 1 else 0)
        }
    }
}
