/*
 * Listens for location broadcasts and, when continuous mode is on and the app is in the
 * background, uploads each location through the network client. The receiver is registered in
 * onInit and unregistered in onDestroy, so both must run in that order. The plugin also supplies
 * the network config, creates a notification channel for form-change notices, and declares one
 * persistent child plugin. The server's reply can stop location tracking through an app message.
 */
package com.velnetro.yc

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.velnetro.web.ApplicationPlugin
import framework.hybrid.network.ApiClient
import framework.hybrid.network.NetworkConfig
import framework.hybrid.network.NetworkConfigProvider
import framework.hybrid.plugin.PluginSpec
import framework.hybrid.support.AppNetworkConfig
import framework.hybrid.support.LocationApi
import framework.hybrid.support.SystemHelper
import framework.request.coroutine.util.launchRequest
import framework.request.coroutine.util.toRequestBody
import org.json.JSONObject

class YouChengPlugin : ApplicationPlugin(), NetworkConfigProvider {

    /**
     * Returns a new config object on every call.
     */
    override fun get(): NetworkConfig = AppNetworkConfig()

    inner class LocationReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let {

                val location = it.getStringExtra("location") ?: ""
                val continuesMode = it.getBooleanExtra("continuous_mode", false)
                val token = it.getStringExtra("token") ?: ""
                val upload = it.getStringExtra("upload_api") ?: ""
                val msg = "receive location : continuesMode$continuesMode,token:$token , url:$upload,isAppForeground :${SystemHelper.isAppForeground(this@YouChengPlugin.getApp().getContext())} json:$location "
                // Uploads only in background continuous mode. Continuous mode with the app in the
                // background uploads; the app in the foreground or continuous mode off skips the
                // upload.
                if (continuesMode && !SystemHelper.isAppForeground(this@YouChengPlugin.getApp().getContext())) {
                    uploadLocation(token, upload, location)
                }
                val log = "receive location broadcast : $location,continuesMode : $continuesMode"
            }
            // Runs even when the intent is null, and stops an ordered broadcast from reaching
            // lower-priority receivers.
            abortBroadcast()
        }
    }

    val locationReceiver = LocationReceiver()

    override fun onInit() {
        super.onInit()
        val filter = IntentFilter()
        filter.addAction("com.velnetro.location.new_location")
        // Only senders holding this package-scoped permission can deliver the broadcast to the
        // receiver.
        val permission = "${this.getApp().getContext().getPackageName()}.permission.RECEIVE_LOCATION_BROADCAST"
        val log = "register receiver permission :$permission"
        this.getApp().getContext().registerReceiver(locationReceiver, filter, permission, null)
        SystemHelper.createNotificationChannel(getApp().getContext(), "yc_todo_channel", "单据通知", "报销单变更相关事件通知")
    }

    fun uploadLocation(token: String, url: String, jsonstr: String): Unit {
        launchRequest({
            // Fields from the broadcast's location JSON are kept, and the token and the current
            // epoch millis are added before upload.
            val json = JSONObject(jsonstr);
            json.put("token", token);
            json.put("time", System.currentTimeMillis());
            ApiClient.create(LocationApi::class.java).upload(url, toRequestBody(json))
        }, {
            "on success :${it.value()}"
            // A null response value or a false flag sends no message; only true asks the app to
            // stop location.
            if (it.value()?.shouldStopLocation() == true) {
                this.getApp().sendMessage("stop_location");
            }
        }, {
            "on error :${it}"
            it.printStackTrace()
        })
    }



    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onInit.
        getApp().getContext().unregisterReceiver(locationReceiver)
    }

    /**
     * Declares the child plugin under its service name as persistent.
     */
    override fun getPlugins(): List<PluginSpec> = listOf(
            PluginSpec("youcheng_chil_plugin", YouChengWebPlugin::class.java.name, persistent = true))

    override fun onPluginReady() {
        super.onPluginReady()
    }
}
