/*
 * Exposes location to JavaScript through two handlers, request_location and stop_location, backed
 * by one lazily created AMap location client. A request stores its callback and the once flag,
 * sets the client options and either starts locating or asks for the fine-location permission, in
 * which case onPermissionResult resumes the start. Fixes and errors from the client come back
 * through locationListener, which replies on the stored callback; once equal to 0 means a single
 * fix, after which that callback is dropped. once equal to 1 also turns on background location
 * with a notification built by buildNotification.
 */
package com.velnetro.location

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import zalmerex.core.JsCallback
import zalmerex.core.JsResult
import zalmerex.core.Plugin
import zalmerex.core.PluginBase
import util.json.toJsonObject
import org.json.JSONObject

class LocationPlugin : Plugin() {

    private val notificationManager by lazy {
        NotificationManagerCompat.from(app.context)
    }

    /**
     * Set after the channel is created so it is made at most once per plugin instance; below
     * Android O no channel is created at all.
     */
    private var channelCreated: Boolean = false
    /**
     * Null means no request is waiting. It is cleared after a one-shot fix or error, a permission
     * denial, or a stop.
     */
    private var callback: JsCallback? = null
    /**
     * Copy of the request's once flag, read by the listener and by onPermissionResult: 0 is a
     * single fix, 1 is continuous with background location, any other value is continuous without
     * it.
     */
    private var once: Int = 0;

    private val locationClient by lazy {
        AMapLocationClient(app.context.applicationContext)
    }

    private val locationListener = object : AMapLocationListener {
        override fun onLocationChanged(location: AMapLocation?) {
            if (location != null) {
                // Error code 0 is a successful fix; any other code goes to the error branch with
                // the code and location detail in the message.
                if (location.errorCode == 0) {
                    val result = JsResult.of(
                        toJsonObject(
                            "latitude" to location.latitude,
                            "longitude" to location.longitude,
                            "address" to (location.address ?: ""),
                            "province" to (location.province ?: ""),
                            "city" to (location.city ?: ""),
                            "city" to (location.city ?: ""),
                            "district" to (location.district ?: ""),
                            "streetNum" to (location.streetNum ?: ""),
                            "street" to (location.street ?: "")//获取街道信息
                        )
                    )
                    result.handled = true
                    callback?.send(result)
                    // For a single fix the client is stopped and the callback cleared, so the next
                    // request_location starts clean; in continuous mode both stay and later fixes
                    // keep reaching JS.
                    if (once == 0) {
                        locationClient.stopLocation()
                        callback = null
                    }
                } else {
                    callback?.error(
                        "定位失败，错误码:" + location.errorCode
                                + "，原因:" + location.locationDetail,
                        2001
                    )
                    // As after a fix, only a one-shot request drops the callback; continuous mode
                    // keeps it, so later fixes are still sent to JS.
                    if (once == 0) {
                        callback = null
                    }
                    Log.e(
                        "LocationPlugin",
                        "location Error, ErrCode:"
                                + location.errorCode + ", errInfo:"
                                + location.errorInfo
                    )
                }
            } else {
                // A null location reports an error but keeps the callback, whatever the once flag.
                callback?.error("定位失败，请重试", 2001)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The client is stopped and the listener detached before the client itself is destroyed.
        locationClient.stopLocation()
        locationClient.unRegisterLocationListener(locationListener)
        locationClient.onDestroy()
    }

    override fun onPluginInit() {
        super.onPluginInit()
        val apiKey = core.query("amap_key")
        // Only a String value is passed to AMap as the key; otherwise no key is set here.
        if (apiKey != null && apiKey is String) {
            AMapLocationClient.setApiKey(apiKey)
        }
        locationClient.setLocationListener(locationListener)
        core.registerPlugin("request_location", object : PluginBase(core) {
            override fun handleMessage(json: JSONObject, jsCallBack: JsCallback) {
                // Missing fields default to 0: high-accuracy mode and a single fix.
                val mode = json.optInt("mode", 0)
                val once = json.optInt("once", 0)
                this@LocationPlugin.startLocation(mode, once, jsCallBack)
            }
        })
        core.registerPlugin("stop_location", object : PluginBase(core) {
            override fun handleMessage(json: JSONObject, jsCallBack: JsCallback) {
                locationClient.stopLocation()
                // Background location is switched off as well, covering a continuous request made
                // with once 1; JS gets a success before the stored callback is dropped.
                locationClient.disableBackgroundLocation(true)
                jsCallBack.success("停止定位")
                callback = null
            }
        })
    }

    override fun onPermissionResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // 1000 matches the request code used in startLocation.
        if (requestCode == 1000) {
            // An empty result, as when the permission dialog is interrupted, leaves the stored
            // callback in place with no reply.
            if (grantResults.isNotEmpty()) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The same steps as startLocation takes when permission is already held.
                    locationClient.startLocation()
                    if (once == 1) {
                        locationClient.enableBackgroundLocation(8001, buildNotification(app.context))
                    }
                } else {
                    // Denial fails the pending request with code 2000 and clears it.
                    callback?.error("定位权限被禁止", 2000)
                    callback = null
                    ActivityCompat.shouldShowRequestPermissionRationale(
                        app.activity,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    )
                }
            }

        }
        super.onPermissionResult(requestCode, permissions, grantResults)
    }

    private fun startLocation(mode: Int, once: Int, callback: JsCallback) {
        val option = AMapLocationClientOption()
        // Mode 0 selects high accuracy; any other value selects battery saving.
        option.locationMode = if (mode == 0) {
            AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
        } else {
            AMapLocationClientOption.AMapLocationMode.Battery_Saving
        }
        option.isOnceLocation = once == 0
        // Stored before the permission check because onPermissionResult and the listener read
        // these fields later; a new request replaces any earlier callback without answering it.
        this.once = once
        this.callback = callback
        locationClient.setLocationOption(option)

        if (ContextCompat.checkSelfPermission(
                app.context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            locationClient.startLocation()
            if (once == 1) {
                // 持续定位时开启后台定位，并显示前台通知
                locationClient.enableBackgroundLocation(8001, buildNotification(app.context))
            }
        } else {
            // Request code 1000 routes the answer to onPermissionResult, which starts the client
            // if granted.
            app.requestPermission(this, 1000, Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    private fun buildNotification(context: Context): Notification {
        val channelId = "com.velnetro.location.channel"
        val builder = NotificationCompat.Builder(context, channelId)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !channelCreated) {
            val channel = NotificationChannel(
                channelId,
                "定位",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            channel.enableLights(true) //设置提示灯
            channel.lightColor = Color.BLUE //设置提示灯颜色
            channel.setShowBadge(true)
            notificationManager.createNotificationChannel(channel)
            channelCreated = true
        }
        // Notification shown by enableBackgroundLocation with id 8001 in both start paths; it
        // carries only an icon, a title and the current time.
        builder.setSmallIcon(R.drawable.ic_location_small)
            .setContentTitle("定位服务，正在运行中")
            .setWhen(System.currentTimeMillis())
        return builder.build()
    }
}
