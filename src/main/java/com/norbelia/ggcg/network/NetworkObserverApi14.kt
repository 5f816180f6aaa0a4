/*
 * Reports connectivity changes to a NetworkObserver.Listener by listening for the
 * CONNECTIVITY_ACTION broadcast. The receiver is registered as soon as an instance is constructed.
 * Each broadcast triggers two listener calls in a fixed order: connected state first, then network
 * type, each read fresh from ConnectivityManager's active network info. shutdown() unregisters the
 * receiver and should be called once per instance, since unregisterReceiver throws for a receiver
 * that is not registered.
 */
package com.norbelia.ggcg.network

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import netmonitor.core.NetworkObserver

@SuppressLint("MissingPermission")
class NetworkObserverApi14(private val context: Context, private val connectivityManager: ConnectivityManager, listener: NetworkObserver.Listener) : NetworkObserver {

    private val connectionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // 检查网络连接变化的广播
            if (intent?.action == ConnectivityManager.CONNECTIVITY_ACTION) {
                // The connected state is delivered before the type, so a listener sees the new
                // type only on the second call.
                val isConnected = isConnected()
                listener.onConnectionChanged(isConnected)
                val networkType = getNetworkType()
                listener.onNetworkTypeChanged(networkType)
            }
        }
    }

    init {
        // 注册广播接收器
        val intentFilter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        // Receiving starts in the constructor; because CONNECTIVITY_ACTION is sticky, the listener
        // may be called right after construction.
        context.registerReceiver(connectionReceiver, intentFilter)
    }

    // 获取当前网络类型（移动网络或其他）
    override fun getNetworkType(): Int {
        // 使用 getActiveNetworkInfo() 方法
        val activeNetworkInfo = connectivityManager.activeNetworkInfo

        // 确保 activeNetworkInfo 不为 null
        if (activeNetworkInfo == null) {
            // 没有激活的网络连接，返回 0
            return 0
        }

        // 确保网络连接有效
        if (activeNetworkInfo.isConnectedOrConnecting) {
            // 确保 activeNetworkInfo 不为空
            val activeNetworkInfo = connectivityManager.activeNetworkInfo
            // The result is 0 for no network, 1 for mobile and 2 for anything else, so an active
            // Wi-Fi network that is still connecting yields 2.
            return if (activeNetworkInfo != null && activeNetworkInfo.type == ConnectivityManager.TYPE_MOBILE) {
                1  // MOBILE
            } else {
                2  // 其他（WiFi 等）
            }
        }

        // 没有有效的网络连接
        return 0
    }

    // 获取当前网络连接是否有效
    fun isConnected(): Boolean {
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting
    }

    // 取消注册广播接收器
    override fun shutdown() {
        // This undoes the registration made in init; after it, the listener gets no more
        // callbacks.
        context.unregisterReceiver(connectionReceiver)
    }
}
