package com.velnetro.push

import com.igexin.sdk.PushManager
import com.igexin.sdk.Tag

import lib.core.web.JsCallBack
import lib.core.web.JsHandler
import lib.core.web.WebPlugin
import lib.core.web.util.JsResult

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONObject

class PushPlugin : WebPlugin() {

    override fun onMessage(message: String, extra: Any?): Any? {
        if (message == "get_push_id") {
            return PushManager.getInstance().getClientid(getHost().context)
        } else if (message == "get_other_token") {
            return ""
        }
        return super.onMessage(message, extra)
    }

    override fun onInit() {
        super.onInit()
        getBridge().register("get_push_id", object : JsHandler(getBridge()) {
            override fun onCall(json: JSONObject, jsCallBack: JsCallBack) {
                val clientId = PushManager.getInstance().getClientid(this@PushPlugin.getHost().context)
                if (clientId.isNullOrEmpty()) {
                    // client id not available yet: answer after a short delay
                    MainScope().launch {
                        delay(2000)
                        jsCallBack.success(JsResult.of("push_id" to clientId))
                    }
                } else {
                    jsCallBack.success(JsResult.of("push_id" to clientId))
                }
            }
        })
        //别名绑定
        getBridge().register("set_push_alias", object : JsHandler(getBridge()) {
            override fun onCall(json: JSONObject, jsCallBack: JsCallBack) {
                val alias = json.optString("alias", "")
                val sdkType = json.optString("sdkType", "")
                if (alias.isNullOrEmpty() || sdkType.isNullOrEmpty()) {
                    jsCallBack.error("参数不能为空")
                } else {
                    PushManager.getInstance().bindAlias(this@PushPlugin.getHost().context, alias)
                    jsCallBack.success(JsResult.of())
                }
            }
        })
        //解绑别名
        getBridge().register("unbind_alias", object : JsHandler(getBridge()) {
            override fun onCall(json: JSONObject, jsCallBack: JsCallBack) {
                val alias = json.optString("alias", "")
                val sdkType = json.optString("sdkType", "")
                if (alias.isNullOrEmpty() || sdkType.isNullOrEmpty()) {
                    jsCallBack.error("参数不能为空")
                } else {
                    PushManager.getInstance().unBindAlias(this@PushPlugin.getHost().context, alias, true)
                    jsCallBack.success(JsResult.of())
                }
            }
        })
        //设置标签
        getBridge().register("set_push_tags", object : JsHandler(getBridge()) {
            override fun onCall(json: JSONObject, jsCallBack: JsCallBack) {
                val tags = json.optString("tags", "")
                val sdkType = json.optString("sdkType", "")
                if (tags.isNullOrEmpty() || sdkType.isNullOrEmpty()) {
                    jsCallBack.error("参数不能为空")
                } else {
                    val tagArray = tags.split(",")
                    val tArray: Array<Tag> = tagArray.map { t: String ->
                        val desc = Tag()
                        desc.name = t
                        desc
                    }.toTypedArray()
                    PushManager.getInstance()
                        .setTag(this@PushPlugin.getHost().context, tArray, "set_tags_${System.currentTimeMillis()}")
                    jsCallBack.success(JsResult.of())
                }
            }
        })
        //开启通知设置
        getBridge().register("open_system_notification_setting", object : JsHandler(getBridge()) {
            override fun onCall(json: JSONObject, jsCallBack: JsCallBack) {
                PushManager.getInstance().openNotification(this@PushPlugin.getHost().context)
                jsCallBack.success(JsResult.of())
            }
        })
        //设置app右上角数字
        getBridge().register("set_badge_num", object : JsHandler(getBridge()) {
            override fun onCall(json: JSONObject, jsCallBack: JsCallBack) {
                MainScope().launch {
                    try {
                        val num = json.getInt("num")
                        PushManager.getInstance().setBadgeNum(this@PushPlugin.getHost().context, num)
                        jsCallBack.success(JsResult.of())
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }
}
