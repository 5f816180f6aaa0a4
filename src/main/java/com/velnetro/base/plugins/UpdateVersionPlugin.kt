/*
 * Registers "download_install_apk", which reads the download URL, a force flag and a version from
 * the message. It replies with success straight away and then shows a DownloadProgressDialog on
 * the activity's fragment manager. Only a JSON parsing failure is reported back, as an error with
 * code -4.
 */
package com.velnetro.base.plugins

import zalmerex.core.JsCallback
import zalmerex.core.JsResult
import zalmerex.core.Plugin
import zalmerex.core.PluginBase
import com.velnetro.stockout.config.download.DownloadProgressDialog
import org.json.JSONException
import org.json.JSONObject

class UpdateVersionPlugin : Plugin() {
    override fun onPluginInit() {
        super.onPluginInit()
        core.registerPlugin("download_install_apk", object : PluginBase(core) {
            override fun handleMessage(json: JSONObject, jsCallBack: JsCallback) {
                downloadApk(json, jsCallBack)
            }
        })
    }

    fun downloadApk(json: JSONObject, jsCallBack: JsCallback) {
        try {
            val apkUrl = json.getString("path")
            // Only the value 1 turns on force mode; any other integer, such as 0 or 2, passes
            // false to the dialog.
            val force = json.getInt("force")
            val version = json.getString("version")
            // Success is sent before the dialog is created, so the JS side hears nothing about how
            // the download or install turns out.
            jsCallBack.success("{}")
            val dialog = DownloadProgressDialog.newInstance(version, apkUrl, force == 1)
            dialog.show(app.activity.supportFragmentManager, "DownloadProgressDialog")
        } catch (e: JSONException) {
            e.printStackTrace()
            jsCallBack.send(JsResult.createError(e.message ?: "{}", -4))
        }
    }
}
