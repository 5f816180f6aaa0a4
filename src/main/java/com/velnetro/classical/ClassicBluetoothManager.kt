/*
 * Implements DeviceManager for classic Bluetooth. Discovery is passed to a DeviceScannerV15Impl
 * that is created on first use, and connections are tracked as ClassicConnection objects in two
 * maps keyed by MAC address. connect reuses an entry from either map, or else creates a connection
 * in connectingDevices and wraps the caller's callback in ConnectCallbackProxy. The proxy moves
 * the entry between the maps as events arrive, then tells the caller and every registered
 * ConnectionListener. A receiver registered in init disconnects everything when the adapter turns
 * off, and disconnects a tracked device whose ACL link drops; release tears all of this down.
 */
package com.velnetro.classical

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import bluetooth.BluetoothCallBack
import bluetooth.Connection
import bluetooth.ConnectionListener
import bluetooth.ConnectionPool
import bluetooth.DeviceInfo
import bluetooth.DeviceManager
import connection.ClassicConnection

/**
 * 经典蓝牙的对外接口。
 */
internal class ClassicBluetoothManager(private val context: Context) :
    DeviceManager {
    /**
     * Null when the device has no Bluetooth adapter; startDiscovery checks it before a scanner is
     * used.
     */
    private val adapter: BluetoothAdapter?
    private var scanner: DeviceScannerV15Impl? = null
    /**
     * Holds connections that have reported onConnected; only the proxy adds entries here.
     */
    private val connectedDevices: MutableMap<String, ClassicConnection> =
        HashMap()
    /**
     * Holds a connection from connect or onConnectStart until the proxy sees connected, failed or
     * disconnected.
     */
    private val connectingDevices: MutableMap<String, ClassicConnection> =
        HashMap()
    /**
     * Notified after the per-connection callback, in the order added; a listener added twice is
     * called twice.
     */
    private val listeners: MutableList<ConnectionListener> =
        ArrayList()
    /**
     * Shared by every ClassicConnection this manager creates, and shut down in release.
     */
    private val connectionPool: ConnectionPool =
        ConnectionPool()
    private val receiver: SingBroadcastReceiver = SingBroadcastReceiver()
    /**
     * Creates the scanner if needed, so a listener can be set before any scan has started.
     */
    override fun setDiscoveryListener(listener: DeviceManager.DiscoveryListener) {
        initScanner()
        if (scanner != null) {
            scanner!!.setListener(listener)
        }
    }

    /**
     * With no adapter the callback gets -1000, and with Bluetooth off it gets -1001; both return
     * false without creating a scanner.
     */
    override fun startDiscovery(callBack: DeviceManager.DiscoveryCallback): Boolean {
        if (adapter == null) {
            callBack.onError(-1000, "设备没有蓝牙")
            return false
        } else if (!adapter.isEnabled) {
            callBack.onError(-1001, "蓝牙没有打开")
            return false
        }
        initScanner()
        // false while another scan runs: this callback is not attached to it
        return if (scanner == null) false else {
            scanner!!.startScan(callBack)
        }
    }

    override fun clearDiscoveryListener() {
        if (scanner != null) {
            scanner!!.clearListener()
        }
    }

    override fun clearConnectionListeners() {
        listeners.clear()
    }

    /**
     * True when no scanner exists; otherwise stopScan's result, which is always true.
     */
    override fun stopDiscovery(): Boolean {
        return scanner == null || scanner!!.stopScan()
    }

    override fun getDiscoveredDevices(): List<DeviceInfo> {
        return if (scanner != null) scanner!!.deviceList
        else ArrayList()
    }

    /**
     * Always returns null whatever name and address are passed.
     */
    override fun findDevice(name: String, address: String): DeviceInfo? {
        return null
    }

    override fun addConnectionListener(callBack: ConnectionListener) {
        listeners.add(callBack)
    }

    /**
     * A second call for an address already in either map returns the same object and does not
     * attach the new bluetoothCallBack, so only the first caller's callback is wired through the
     * proxy.
     */
    override fun connect(
        device: DeviceInfo,
        timeoutMillis: Int,
        bluetoothCallBack: BluetoothCallBack
    ): Connection {
        val cacheKey =
            device.bluetoothDevice().address
        val connection: ClassicConnection
        if (connectedDevices.containsKey(cacheKey)) {
            connection = connectedDevices[cacheKey]!!
        } else if (connectingDevices.containsKey(cacheKey)) {
            connection = connectingDevices[cacheKey]!!
        } else {
            connection = ClassicConnection(
                device,
                connectionPool
            )
            connectingDevices[cacheKey] = connection
            val proxy: BluetoothCallBack =
                ConnectCallbackProxy(
                    bluetoothCallBack,
                    connection
                )
            connection.setCallBack(proxy)
        }
        return connection
    }

    /**
     * Connecting entries are disconnected before connected ones.
     */
    fun disconnectAll() {
        // iterate over copies, disconnecting may change the maps
        for (con in connectingDevices.values.toList()) {
            con.disconnect()
        }
        for (con in connectedDevices.values.toList()) {
            con.disconnect()
        }
    }

    /**
     * The scanner registers a receiver in its constructor, so this creates at most one per
     * manager.
     */
    private fun initScanner() {
        if (scanner == null) {
            scanner =
                DeviceScannerV15Impl(
                    context,
                    adapter
                )
        }
    }

    /**
     * Scanner receiver is unregistered first, then scans and listeners are cleared before
     * disconnecting, so disconnect events reach no removed listener; the pool is shut down only
     * after every connection was told to disconnect.
     */
    override fun release() {
        if (scanner != null) {
            scanner!!.unregisterReceiver()
        }
        stopDiscovery()
        clearDiscoveryListener()
        clearConnectionListeners()
        disconnectAll()
        connectionPool.shutdown()
        context.unregisterReceiver(receiver)
    }

    /**
     * Wraps the caller's callback for one connection so the two maps follow its state before
     * listeners hear of it.
     */
    private inner class ConnectCallbackProxy(
        private val callback: BluetoothCallBack,
        private val bridge: ClassicConnection
    ) :
        BluetoothCallBack {
        override fun onConnected(
            device: DeviceInfo,
            state: Int
        ) {
            connectingDevices.remove(device.bluetoothDevice().address)
            callback.onConnected(device, state)
            // Added only after the caller's onConnected returns, so inside that call the device is
            // in neither map.
            connectedDevices[device.bluetoothDevice().address] = bridge
            for (listener in listeners) {
                listener.onConnected(device, state)
            }
        }

        override fun onConnectFailed(
            device: DeviceInfo,
            state: Int,
            exception: Exception
        ) {
            // Cleared from both maps, so a later connect to this address builds a new
            // ClassicConnection.
            connectingDevices.remove(device.bluetoothDevice().address)
            connectedDevices.remove(device.bluetoothDevice().address)
            callback.onConnectFailed(device, state, exception)
            for (listener in listeners) {
                listener.onConnectFailed(device, state, exception)
            }
        }

        override fun onDisconnected(device: DeviceInfo) {
            connectingDevices.remove(device.bluetoothDevice().address)
            callback.onDisconnected(device)
            connectedDevices.remove(device.bluetoothDevice().address)
            "proxy remove connect device" + device.displayName()
            for (listener in listeners) {
                listener.onDisconnected(device)
            }
        }

        override fun onConnectStart(device: DeviceInfo) {
            // Records the connection as connecting until onConnected moves it to connectedDevices.
            connectingDevices[device.bluetoothDevice().address] = bridge
            callback.onConnectStart(device)
            for (listener in listeners) {
                listener.onConnectStart(device)
            }
        }

    }

    /**
     * Null permission and scheduler mean onReceive runs on the main thread, alongside the proxy's
     * map updates.
     */
    init {
        adapter =
            BluetoothAdapter.getDefaultAdapter()
        val filter = IntentFilter(BluetoothDevice.ACTION_FOUND)
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        context.registerReceiver(receiver, filter, null, null)
    }

    private inner class SingBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (BluetoothAdapter.ACTION_STATE_CHANGED == action) {
                val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)
                val preState =
                    intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1)
                "state changed :$state , pre state : $preState"
                // Adapter off ends every tracked connection, both pending and established.
                if (state == BluetoothAdapter.STATE_OFF) {
                    disconnectAll()
                }
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED == action) {
                val device: BluetoothDevice? =
                    intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED == action) {
                val device: BluetoothDevice? =
                    intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                // Matches by name and address against connected entries only and stops at the
                // first hit; a pending connection is not affected.
                for (connection in connectedDevices.values) {
                    if (connection.deviceInfo().matches(device?.name, device?.address)) {
                        "已经连接的设备被外部断开:" + connection.deviceInfo()
                        connection.disconnect()
                        break
                    }
                }
            }
        }
    }

    companion object
}
