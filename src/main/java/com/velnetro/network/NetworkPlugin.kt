package com.velnetro.network

import zalmerex.core.JsCallback
import zalmerex.core.JsResult
import zalmerex.core.Logger
import zalmerex.core.Plugin
import zalmerex.core.PluginBase
import lib.base.bridge.json.jsonObjectOf
import lib.netstate.connectivity.observer.ConnectivityObserver
import org.json.JSONObject

class NetworkPlugin : Plugin() {
    var pendingCallback: JsCallback? = null
    lateinit var networkObserver: ConnectivityObserver

    private val connectivityListener: ConnectivityObserver.ConnectivityListener =
        object : ConnectivityObserver.ConnectivityListener {
            override fun onOnlineChange(online: Boolean) {
                Logger.info("onConnectivityChange isOnline :  $online")
            }

            override fun onConnectivityChange(connectivity: Int) {
                Logger.info("onConnectivityChange: $connectivity")
                notifyConnectivity(connectivity)
            }
        }

    override fun onPause() {
        super.onPause()
        networkObserver.shutdown()
    }

    override fun onPluginInit() {
        super.onPluginInit()
        networkObserver = ConnectivityObserver.observe(host.context,connectivityListener)
        core.registerHandler("on_network_change", object : PluginBase(core) {
            override fun handleMessage(json: JSONObject, jsCallBack: JsCallback) {
                pendingCallback = jsCallBack
                notifyConnectivity(networkObserver.currentConnectivity())
            }
        })
    }

    private fun notifyConnectivity(status: Int) {
        val result = JsResult.factory.create(
            jsonObjectOf(
                "code" to 0,
                "info" to status
            )
        )
        result.handled = true
        pendingCallback?.sendResult(result)
    }
}
