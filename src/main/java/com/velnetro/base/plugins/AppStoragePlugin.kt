/*
 * Exposes three bridge handlers that save, read and delete string values in PreferenceStore, keyed
 * by the "key" field of each message. PreferenceStore is given the application before any handler
 * is registered, so it is set up before the first message can arrive. If "key" is missing,
 * getString throws JSONException and that handler sends no reply.
 */
package com.velnetro.base.plugins

import app.prefs.PreferenceStore
import app.logger.LogManager
import zalmerex.core.JsCallback
import zalmerex.core.Plugin
import zalmerex.core.PluginBase
import util.json.toJsonObject
import org.json.JSONObject

class AppStoragePlugin : Plugin() {
    override fun onPluginInit() {
        super.onPluginInit()

        // This has to run before registration, so that the store has its application when any of
        // the handlers below is called.
        PreferenceStore.setApplication(app.activity.application)

        // 存储属性
        core.registerPlugin("save_property", object : PluginBase(core) {
            override fun handleMessage(json: JSONObject, jsCallBack: JsCallback) {
                val key = json.getString("key")
                val value = json.getString("value")
                LogManager.debug("call save_property [$key,$value]")
                PreferenceStore.putString(key, value)
                // The reply is a plain success with an empty string; no stored data comes back.
                jsCallBack.success("")
            }
        })

        // 读取存储的属性
        core.registerPlugin("get_property", object : PluginBase(core) {
            override fun handleMessage(json: JSONObject, jsCallBack: JsCallback) {
                val key = json.getString("key")
                // A key that was never saved, or was removed, reads as null, and that null is
                // passed on as "value" in the reply.
                val value: String? = PreferenceStore.getString(key, null)
                LogManager.debug("call get_property [$key,$value]")
                val data = toJsonObject("value" to value)
                jsCallBack.successJson(data)
            }
        })

        // 删除属性
        core.registerPlugin("remove_property", object : PluginBase(core) {
            override fun handleMessage(json: JSONObject, jsCallBack: JsCallback) {
                val key = json.getString("key")
                LogManager.debug("call remove_property [$key]")
                PreferenceStore.removeKey(key)
                // Removing a key that is not present still replies with success.
                jsCallBack.success("")
            }
        })
    }
}
