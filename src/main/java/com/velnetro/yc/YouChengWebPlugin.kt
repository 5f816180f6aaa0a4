package com.velnetro.yc

import android.content.Context
import com.velnetro.push.PushMessageReceiver
import framework.hybrid.log.HybridLog
import framework.hybrid.plugin.Plugin
import framework.hybrid.push.PushMessage
import org.json.JSONException
import org.json.JSONObject

class YouChengWebPlugin : Plugin() {
    lateinit var mPushReceiver: PushMessageReceiver

    override fun onMessage(message: String, extra: Any?): Any? {
        // Only a String extra is parsed, since `is String` already rules out null. A payload that
        // is not JSON or lacks title, message, from or data is only printed, while type defaults
        // to "". Every message still goes on to super.
        if (message == "push_payload_from_intent" && extra != null && extra is String) {
            try {
                val json = JSONObject(extra)
                val title = json.getString("title")
                val msg = json.getString("message")
                val from = json.getString("from")
                val type = json.optString("type", "")
                val data = json.getString("data")
                dispatchSystemMessage(PushMessage(title, msg, from, type, data))
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        val log = "YouChengWebPlugin onMessage:$message,extra:$extra"
        return super.onMessage(message, extra)
    }

    inner class PushMessageReceiverImpl(context: Context) : PushMessageReceiver(context) {
        override fun onMessageReceived(context: Context, msg: PushMessage) {
            HybridLog.debug("YouChengWebPlugin onReceiveMessage:$msg")
            dispatchSystemMessage(msg)
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // mPushReceiver is lateinit, so onDestroy without a prior onInit throws.
        mPushReceiver.unregister()
    }

    override fun onInit() {
        super.onInit()
        mPushReceiver = PushMessageReceiverImpl(getApp().getContext())
        mPushReceiver.register()
    }

    /**
     * 如果 handler 不存在, 会 awaitHandler 等待 handler 就绪后再分发
     */
    fun dispatchSystemMessage(msg: PushMessage) {
        getCore().callHandler("msg_from_sys_noti", msg.toJson()) {
            // A 404 means no handler is mounted yet. The retried call has no callback, so a second
            // failure goes unnoticed.
            if (it.code() == 404) {
                HybridLog.debug("msg_from_sys_noti handler 不存在，调用 awaitHandlerMounted");
                getCore().awaitHandlerMounted("msg_from_sys_noti", true) {
                    HybridLog.debug("YouChengWebPlugin  awaitHandlerMounted msg_from_sys_noti callback ,thread:${Thread.currentThread()}")
                    getCore().callHandler("msg_from_sys_noti", msg.toJson())
                }
            }
        }
    }

}
