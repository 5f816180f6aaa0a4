/*
 * Child plugin that exposes push features to the web layer. onMessage answers two direct queries.
 * onPluginInit registers named handlers on core for getting the client id, binding and unbinding
 * an alias, setting tags, opening notification settings and setting the badge number. Handlers
 * that take parameters reply with the error "参数不能为空" when a required string is missing or empty.
 * The SDK calls then reply success as soon as the request has been passed on, while the SDK's own
 * results only reach AppPushEventService's logs.
 */
package com.velnetro.push

import com.igexin.sdk.PushManager
import com.igexin.sdk.Tag

import util.json.toJsonObject
import zalmerex.core.JsCallback
import zalmerex.core.JsResult
import zalmerex.core.Plugin
import zalmerex.core.PluginBase

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONObject

class PushPlugin : Plugin() {

    override fun onMessage(message: String, extra: Any?): Any? {
        if (message == "get_push_id") {
            // This returns whatever the SDK holds at the moment, which may be null or empty before
            // the SDK has a client id.
            return PushManager.getInstance().getClientid(app.context)
        } else if (message == "get_other_token") {
            // "get_other_token" always returns an empty string.
            return ""
        }
        return super.onMessage(message, extra)
    }

    override fun onPluginInit() {
        super.onPluginInit()
        core.registerPlugin("get_push_id", object : PluginBase(core) {
            override fun handleMessage(json: JSONObject, jsCallBack: JsCallback) {
                val clientId = PushManager.getInstance().getClientid(this@PushPlugin.app.context)
                // The handler tries once more after 2000 ms and sends that second value as it is,
                // even if it is still empty. Example: an empty first read followed by "abc" two
                // seconds later replies {"push_id":"abc"}.
                if (clientId.isNullOrEmpty()) {
                    // client id not available yet: ask again after a short delay
                    MainScope().launch {
                        delay(2000)
                        val laterId = PushManager.getInstance().getClientid(this@PushPlugin.app.context)
                        jsCallBack.send(JsResult.of(toJsonObject("push_id" to laterId)))
                    }
                } else {
                    jsCallBack.send(JsResult.of(toJsonObject("push_id" to clientId)))
                }
            }
        })
        //别名绑定
        core.registerPlugin("set_push_alias", object : PluginBase(core) {
            override fun handleMessage(json: JSONObject, jsCallBack: JsCallback) {
                val alias = json.optString("alias", "")
                // sdkType is checked only for being present. Because optString defaults to "", a
                // missing key and an empty value are both rejected.
                val sdkType = json.optString("sdkType", "")
                if (alias.isNullOrEmpty() || sdkType.isNullOrEmpty()) {
                    jsCallBack.error("参数不能为空")
                } else {
                    PushManager.getInstance().bindAlias(this@PushPlugin.app.context, alias)
                    // This success reply means only that the request was handed to the SDK, not
                    // that the alias was bound.
                    jsCallBack.send(JsResult.of(JSONObject()))
                }
            }
        })
        //解绑别名
        core.registerPlugin("unbind_alias", object : PluginBase(core) {
            override fun handleMessage(json: JSONObject, jsCallBack: JsCallback) {
                val alias = json.optString("alias", "")
                val sdkType = json.optString("sdkType", "")
                if (alias.isNullOrEmpty() || sdkType.isNullOrEmpty()) {
                    jsCallBack.error("参数不能为空")
                } else {
                    PushManager.getInstance().unBindAlias(this@PushPlugin.app.context, alias, true)
                    jsCallBack.send(JsResult.of(JSONObject()))
                }
            }
        })
        //设置标签
        core.registerPlugin("set_push_tags", object : PluginBase(core) {
            override fun handleMessage(json: JSONObject, jsCallBack: JsCallback) {
                val tags = json.optString("tags", "")
                val sdkType = json.optString("sdkType", "")
                if (tags.isNullOrEmpty() || sdkType.isNullOrEmpty()) {
                    jsCallBack.error("参数不能为空")
                } else {
                    // The tags are split on commas without trimming. For example, "a, b" gives the
                    // tags "a" and " b", and "a,,b" includes a tag with an empty name.
                    val tagArray = tags.split(",")
                    val tArray: Array<Tag> = tagArray.map { name: String ->
                        val tag = Tag()
                        tag.name = name
                        tag
                    }.toTypedArray()
                    PushManager.getInstance()
                        .setTag(this@PushPlugin.app.context, tArray, "set_tags_${System.currentTimeMillis()}")
                    jsCallBack.send(JsResult.of(JSONObject()))
                }
            }
        })
        //开启通知设置
        core.registerPlugin("open_system_notification_setting", object : PluginBase(core) {
            override fun handleMessage(json: JSONObject, jsCallBack: JsCallback) {
                PushManager.getInstance().openNotification(this@PushPlugin.app.context)
                // The reply is sent right after the settings request, whatever the user then does.
                jsCallBack.send(JsResult.of(JSONObject()))
            }
        })
        //设置app右上角数字
        core.registerPlugin("set_badge_num", object : PluginBase(core) {
            override fun handleMessage(json: JSONObject, jsCallBack: JsCallback) {
                MainScope().launch {
                    try {
                        // Android's getInt also accepts numeric strings, so {"num":"5"} sets 5. A
                        // missing or non-numeric "num" throws, and the caller gets the error
                        // "设置角标失败".
                        val num = json.getInt("num")
                        PushManager.getInstance().setBadgeNum(this@PushPlugin.app.context, num)
                        jsCallBack.send(JsResult.of(JSONObject()))
                    } catch (e: Exception) {
                        e.printStackTrace()
                        jsCallBack.error("设置角标失败")
                    }
                }
            }
        })
    }
}
