package netmonitor.core

/**
 * Connectivity observer: reports connection changes and the network type (0 none, 1 mobile, 2 other).
 */
interface NetworkObserver {

    fun getNetworkType(): Int

    fun shutdown()

    interface Listener {
        fun onConnectionChanged(isConnected: Boolean)

        fun onNetworkTypeChanged(networkType: Int)
    }
}
