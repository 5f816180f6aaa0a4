/*
 * Bridges device connectivity changes to a script callback. onPluginInit builds the observer from
 * the system connectivity manager and registers an "on_network_change" handler; each call to it
 * stores its callback and at once reports the current network type. After that, each network-type
 * change from the observer is sent through notifyConnectivity to the stored callback, while
 * online/offline changes are only logged. networkObserver is lateinit, so onPluginInit must run
 * before onDestroy.
 */
package com.velnetro.network

import zalmerex.core.JsCallback
import zalmerex.core.JsResult
import zalmerex.core.Logger
import zalmerex.core.Plugin
import zalmerex.core.PluginBase
import android.content.Context
import android.net.ConnectivityManager
import com.norbelia.ggcg.network.NetworkObserverApi14
import netmonitor.core.NetworkObserver
import util.json.toJsonObject
import org.json.JSONObject

class NetworkPlugin : Plugin() {
    /**
     * Only the most recent caller receives updates; while null, reported changes are dropped.
     */
    var pendingCallback: JsCallback? = null
    lateinit var networkObserver: NetworkObserver

    private val connectivityListener: NetworkObserver.Listener =
        object : NetworkObserver.Listener {
            override fun onConnectionChanged(online: Boolean) {
                Logger.info("onConnectivityChange isOnline :  $online")
            }

            override fun onNetworkTypeChanged(connectivity: Int) {
                Logger.info("onConnectivityChange: $connectivity")
                notifyConnectivity(connectivity)
            }
        }

    override fun onDestroy() {
        super.onDestroy()
        networkObserver.shutdown()
    }

    override fun onPluginInit() {
        super.onPluginInit()
        networkObserver = NetworkObserverApi14(app.context, app.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager, connectivityListener)
        core.registerPlugin("on_network_change", object : PluginBase(core) {
            override fun handleMessage(json: JSONObject, jsCallBack: JsCallback) {
                pendingCallback = jsCallBack
                notifyConnectivity(networkObserver.getNetworkType())
            }
        })
    }

    private fun notifyConnectivity(status: Int) {
        // Payload is {"code": 0, "info": status}, whether the status comes from a live change or
        // an explicit query.
        val result = JsResult.of(
            toJsonObject(
                "code" to 0,
                "info" to status
            )
        )
        result.handled = true
        pendingCallback?.send(result)
    }
}
