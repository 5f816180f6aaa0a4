package com.velnetro.base.plugins

import app.prefs.PreferenceStore
import app.logger.LogManager
import zalmerex.core.JsCallback
import zalmerex.core.Plugin
import zalmerex.core.PluginBase
import app.common.web.json.jsonObjectOf
import org.json.JSONObject

class AppStoragePlugin : Plugin() {
    override fun onPluginInit() {
        super.onPluginInit()

        PreferenceStore.instance.app = app.activity.application

        // 存储属性
        core.registerPlugin("save_property", object : PluginBase(core) {
            override fun handleMessage(json: JSONObject, jsCallBack: JsCallback) {
                val key = json.getString("key")
                val value = json.getString("value")
                LogManager.instance.debug("call save_property [$key,$value]")
                PreferenceStore.instance.putString2(key, value)
                jsCallBack.sendSuccess("")
            }
        })

        // 读取存储的属性
        core.registerPlugin("get_property", object : PluginBase(core) {
            override fun handleMessage(json: JSONObject, jsCallBack: JsCallback) {
                val key = json.getString("key")
                val value: String? = PreferenceStore.instance.getString2(key, null)
                LogManager.instance.debug("call get_property [$key,$value]")
                val data = jsonObjectOf("value" to value)
                jsCallBack.sendJson(data)
            }
        })

        // 删除属性
        core.registerPlugin("remove_property", object : PluginBase(core) {
            override fun handleMessage(json: JSONObject, jsCallBack: JsCallback) {
                val key = json.getString("key")
                LogManager.instance.debug("call remove_property [$key]")
                PreferenceStore.instance.removeKey(key)
                jsCallBack.sendSuccess("")
            }
        })
    }
}
