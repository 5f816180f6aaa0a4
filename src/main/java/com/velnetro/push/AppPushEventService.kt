/*
 * Handles callbacks from the igexin push SDK: it logs notification arrivals and clicks, logs the
 * results of tag and alias commands, and passes pass-through payloads on to the rest of the app.
 * Pass-through data is rebroadcast inside this package with the action
 * "com.velnetro.push.action_push_message" and the raw payload in the "msg" extra, which is the
 * broadcast PushMessageReceiver registers for. The SDK calls each method on its own, so the
 * methods share no state and need no order.
 */
package com.velnetro.push

import android.content.Context
import android.content.Intent

import com.igexin.sdk.GTIntentService
import com.igexin.sdk.message.BindAliasCmdMessage
import com.igexin.sdk.message.GTCmdMessage
import com.igexin.sdk.message.GTNotificationMessage
import com.igexin.sdk.message.GTTransmitMessage
import com.igexin.sdk.message.SetTagCmdMessage
import com.igexin.sdk.message.UnBindAliasCmdMessage

import zalmerex.core.Logger

import org.json.JSONObject

/**
 * The SDK runs this service and calls its callbacks; none of them change app state except
 * onReceiveMessageData, which sends a broadcast.
 */
class AppPushEventService : GTIntentService() {
    override fun onNotificationMessageArrived(
        context: Context?,
        gtNotificationMessage: GTNotificationMessage
    ) {
        Logger.debug("AppPushEventService onNotificationMessageArrived收到了通知: $gtNotificationMessage")
    }

    override fun onNotificationMessageClicked(
        context: Context,
        gtNotificationMessage: GTNotificationMessage
    ) {
        Logger.debug("AppPushEventService onNotificationMessageClicked点击了消息" +
                ",message id:${gtNotificationMessage.messageId},url:${gtNotificationMessage.url}" +
                ",content:${gtNotificationMessage.content}$gtNotificationMessage")
    }

    override fun onReceiveClientId(context: Context?, clientId: String?) {
        super.onReceiveClientId(context, clientId)
        "onReceiveClientId: $clientId"
    }

    override fun onReceiveCommandResult(context: Context?, cmdMessage: GTCmdMessage?) {
        "onReceiveCommandResult: $cmdMessage"
        // The action code decides which command subtype the message is cast to. Only actions
        // 10009, 10010 and 10011 are handled, and any other action is ignored without logging.
        when (cmdMessage!!.action) {
            10009 -> {
                // Action 10009 is read as a SetTagCmdMessage. These results answer the setTag
                // calls made in PushPlugin, which reported success to the caller before this reply
                // arrived.
                val sn = (cmdMessage as SetTagCmdMessage).sn
                val code = cmdMessage.code
                Logger.debug("AppPushEventService ,设置标签 result sn = $sn, code = $code")
                // Success means the code is exactly the string "0". Every other value is logged as
                // an error and nothing else happens.
                if (code == "0") {
                    Logger.debug("设置标签成功")
                } else {
                    Logger.debug("设置标签错误。error code:$code")
                }
            }
            10010 -> {

                // Action 10010 is the reply to bindAlias from PushPlugin's "set_push_alias"
                // handler.
                val sn = (cmdMessage as BindAliasCmdMessage).sn
                val code = cmdMessage.code
                val text = "绑定别名bind alias result sn = $sn, code = $code"
                if (code == "0") {
                    Logger.debug("别名绑定成功")
                } else {
                    Logger.debug("别名绑定错误。error code:$code")
                }
            }
            10011 -> {
                // Action 10011 is the reply to unBindAlias from PushPlugin's "unbind_alias"
                // handler.
                val sn = (cmdMessage as UnBindAliasCmdMessage).sn
                val code = cmdMessage.code
                Logger.debug("AppPushEventService ,解除绑定别名bind alias result sn = $sn, code = $code")
                if (code == "0") {
                    Logger.debug("解除别名绑定成功")
                } else {
                    Logger.debug("解除别名绑定错误。error code:$code")
                }
            }
            else -> {}
        }
    }

    override fun onReceiveDeviceToken(context: Context?, token: String?) {
        super.onReceiveDeviceToken(context, token)
        "onReceiveDeviceToken: $token"
    }

    override fun onReceiveMessageData(context: Context?, msg: GTTransmitMessage) {
        super.onReceiveMessageData(context, msg)
        // Kotlin's String(ByteArray) decodes the payload bytes as UTF-8.
        val data = String(msg.payload)
        Logger.debug("AppPushEventService 透传receiver payloadxx :${data},msg id:${msg.messageId}")
        try {
            // Parsing also checks the payload. A payload that is not a JSON object throws here, so
            // it is never broadcast. Only the "data" field is logged, but the whole raw payload is
            // forwarded.
            val jsonObject = JSONObject(data)
            val bizData = jsonObject.optString("data")
            Logger.debug("AppPushEventService json data:$bizData")
            sendBroadcast(Intent("com.velnetro.push.action_push_message").apply {
                // setPackage limits delivery to this app's own receivers.
                setPackage(packageName)
                putExtra("msg", data)
            })
        } catch (e: Exception) {
            // A bad payload is only printed and then dropped. The SDK callback never sees the
            // error.
            e.printStackTrace()
        }

        msg.taskId
        msg.messageId
    }

    override fun onReceiveOnlineState(context: Context?, isOnline: Boolean) {
        super.onReceiveOnlineState(context, isOnline)
        "onReceiveOnlineState: $isOnline"
    }

    override fun onReceiveServicePid(context: Context?, pid: Int) {
        super.onReceiveServicePid(context, pid)
        "onReceiveServicePid: $pid"
    }
}
