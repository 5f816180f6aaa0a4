/*
 * Base class for in-app listeners of pass-through push messages. A subclass supplies
 * onMessageReceived, calls register to start listening for the broadcast sent by
 * AppPushEventService, and calls unregister when done. Each received "msg" extra is parsed from
 * JSON into a PushMessage before the subclass sees it.
 */
package com.velnetro.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

import lib.core.model.PushMessage

import org.json.JSONObject

abstract class PushMessageReceiver(private val context: Context) : BroadcastReceiver() {

    /**
     * This flag lets unregister be called safely when the receiver was never registered or is
     * already unregistered. Android's unregisterReceiver throws IllegalArgumentException for a
     * receiver it does not know.
     */
    private var registered: Boolean = false
    /**
     * 注册receiver
     */
    fun register() {
        val filter = IntentFilter("com.velnetro.push.action_push_message")
        // RECEIVER_NOT_EXPORTED exists only from API 33 (TIRAMISU), so older versions use the call
        // without flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(this, filter)
        }
        registered = true
    }

    /**
     * 注销receiver
     */
    fun unregister() {
        if (registered) {
            context.unregisterReceiver(this)
            registered = false
        }
    }

    override fun onReceive(context: Context, intent: Intent?) {
        intent?.let {
            // If the "msg" extra is missing or is not valid JSON, the code falls into the catch
            // and the message is dropped.
            val msg = it.getStringExtra("msg")
            try {
                val jsonObject = JSONObject(msg)
                // The keys "title", "message", "from" and "data" are required, because getString
                // throws if any is absent. The key "type" is optional and defaults to "". Example:
                // {"title":"A","message":"B","from":"x","data":"d"} becomes
                // PushMessage("A","B","x","","d").
                val title = jsonObject.getString("title")
                val subtitle = jsonObject.getString("message")
                val app = jsonObject.getString("from")
                val type = jsonObject.optString("type", "")
                val data = jsonObject.getString("data")
                val appMessage = PushMessage(title, subtitle, app, type, data)
                // Exceptions thrown inside onMessageReceived are caught by the same catch and only
                // printed.
                onMessageReceived(context, appMessage)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }

    abstract fun onMessageReceived(context: Context, message: PushMessage)
}
