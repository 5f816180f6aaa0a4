/*
 * Implements BleManager on the Android Bluetooth adapter. A DeviceScanner, created on first use,
 * handles scanning and device lookup. Each connection is a GattPrinter keyed by the device's MAC
 * address. ConnectCallbackProxy moves each bridge between connectingBridges and connectedBridges
 * as it reports start, success, failure and disconnect, then forwards every event to the caller's
 * callback and to each registered listener. A broadcast receiver registered at construction
 * watches adapter state and ACL connect events, and release stops scanning, drops listeners,
 * disconnects all bridges and cancels the shared dispatcher.
 */
package com.velnetro.ble

import android.annotation.TargetApi
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import app.bluetooth.BleCallback
import app.bluetooth.BleDevice
import app.bluetooth.BleEventHandler
import app.bluetooth.BleManager
import app.bluetooth.BluetoothConnection
import app.bluetooth.DeviceCallback
import app.bluetooth.DeviceScanner
import app.bluetooth.GattPrinter

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class BleBluetoothManager(
    private val context: Context
) : BleManager {

    private var bluetoothClient: DeviceScanner? = null

    /**
     * A single dispatcher is shared by every GattPrinter made here, so cancelAll in release
     * affects all of them.
     */
    private val dispatcher = BleEventHandler()

    /**
     * This is null on hardware without Bluetooth; startScanWithCallback checks for that before
     * scanning.
     */
    private val bluetoothAdapter: BluetoothAdapter? =
        (BluetoothAdapter.getDefaultAdapter())

    private var receiver: SingBroadcastReceiver = SingBroadcastReceiver()
    /**
     * Both maps are keyed by MAC address. A bridge stays in connectingBridges from onConnectStart
     * until it connects, fails or disconnects, and only a successful connection puts it in
     * connectedBridges.
     */
    private val connectedBridges = mutableMapOf<String, GattPrinter>()
    private val connectingBridges = mutableMapOf<String, GattPrinter>()

    /**
     * Filled by setConnectStateListener and notified in the order the listeners were added; adding
     * the same listener twice means it is called twice.
     */
    private val connectCallbacks = mutableListOf<DeviceCallback>()

    init {
        receiver = SingBroadcastReceiver()
        val intentFilter = IntentFilter()
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        // The receiver is registered on the context passed to the constructor.
        context.registerReceiver(receiver, intentFilter)
    }

    override fun release() {
        stopScan()
        removeDeviceFoundListener()
        removeConnectStateListener()
        closeAllBridges()
        dispatcher.cancelAll()
    }

    override fun setDeviceFoundListener(scanListener: BleManager.DeviceFoundListener) {
        // The scanner is created if needed, so a listener can be set before any scan starts.
        ensureClient()
        bluetoothClient?.setListener(scanListener)
    }

    override fun setConnectStateListener(connectCallBack: DeviceCallback) {
        connectCallbacks.add(connectCallBack)
    }

    override fun connect(
        device: BleDevice,
        timeout: Int,
        bluetoothCallBack: BleCallback
    ): BluetoothConnection {
        val mac = device.device.address
        // If a bridge already exists for this MAC, it is returned without calling open again, and
        // the new bluetoothCallBack is not attached to it; timeout is not used in any branch.
        return when {
            connectedBridges.containsKey(mac) -> {
                connectedBridges[mac]!!
            }
            connectingBridges.containsKey(mac) -> {
                connectingBridges[mac]!!
            }
            else -> {
                // The new bridge is added to connectingBridges only when the proxy receives
                // onConnectStart, not at this point.
                val bridge = GattPrinter(context, device, dispatcher)
                val callBack = ConnectCallbackProxy(bluetoothCallBack, bridge)
                bridge.open(callBack)
                bridge
            }
        }
    }

    override fun removeDeviceFoundListener() {
        bluetoothClient?.clearListener()
    }

    /**
     * If no scanner has been created yet, this counts as already stopped and returns true.
     */
    override fun stopScan(): Boolean = bluetoothClient?.stopScan() ?: true

    /**
     * Returns an empty list if no scanner has been created.
     */
    override fun getDevices(): List<BleDevice> =
        bluetoothClient?.deviceList ?: mutableListOf()

    override fun findDevice(name: String, address: String): BleDevice? {
        return bluetoothClient?.findDevice(name, address)
    }

    override fun removeConnectStateListener() {
        connectCallbacks.clear()
    }

    override fun startScanWithCallback(callBack: BleManager.ScanListener): Boolean {
        // No adapter gives error -1000 and an adapter that is switched off gives -1001; both
        // return false without creating the scanner.
        if (bluetoothAdapter == null) {
            callBack.onError(-1000, "设备没有蓝牙")
            return false
        } else {
            if (!bluetoothAdapter.isEnabled) {
                callBack.onError(-1001, "蓝牙没有打开")
                return false
            } else {
                ensureClient()
                return bluetoothClient?.startScan(callBack) ?: false
            }
        }
    }

    fun closeAllBridges() {
        // The values are copied with toList, so map removals made during disconnect (for example
        // by onDisconnected) do not change the collection being iterated.
        connectingBridges.values.toList().forEach {
            it.disconnect()
        }
        connectedBridges.values.toList().forEach {
            it.disconnect()
        }
    }

    inner class ConnectCallbackProxy(private val delegate: BleCallback, private val bridge: GattPrinter) :
        BleCallback {
        /**
         * The bridge leaves connectingBridges before the caller is told and is only added to
         * connectedBridges afterwards, so during the caller's callback it is in neither map.
         */
        override fun onConnected(device: BleDevice, reason: Int) {
            connectingBridges.remove(device.device.address)
            delegate.onConnected(device, reason)
            connectedBridges[device.device.address] = bridge
            for (callback in connectCallbacks) {
                callback.onConnected(device, reason)
            }
        }

        /**
         * Removing the MAC from both maps means a later connect for the same device builds a new
         * GattPrinter.
         */
        override fun onConnectFailed(device: BleDevice, reason: Int, e: Exception) {
            connectingBridges.remove(device.device.address)
            connectedBridges.remove(device.device.address)
            delegate.onConnectFailed(device, reason, e)
            for (callback in connectCallbacks) {
                callback.onConnectFailed(device, reason, e)
            }
        }

        override fun onDisconnected(device: BleDevice) {
            connectingBridges.remove(device.device.address)
            // The caller is notified before the bridge is removed from connectedBridges, so a
            // connect call made inside that callback still gets the old bridge back.
            delegate.onDisconnected(device)
            connectedBridges.remove(device.device.address)
            "proxy remove connect device${device.describe()}"

            for (callback in connectCallbacks) {
                callback.onDisconnected(device)
            }
        }

        override fun onConnectStart(device: BleDevice) {
            // The bridge is recorded under its MAC before anyone is notified, so a connect for the
            // same device made from a callback returns this bridge.
            connectingBridges[device.device.address] = bridge
            delegate.onConnectStart(device)
            for (callback in connectCallbacks) {
                callback.onConnectStart(device)
            }
        }

    }

    private fun ensureClient() {
        // The scanner is created once and reused by every later scan and lookup.
        if (bluetoothClient == null) {
            bluetoothClient = DeviceScanner(bluetoothAdapter)
        }
    }

    /**
     * This is a nested class rather than an inner one, so it cannot reach the manager's maps and
     * only reads the broadcast extras; missing state extras default to -1.
     */
    class SingBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (BluetoothAdapter.ACTION_STATE_CHANGED == action) {
                val state =
                    intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)
                val preState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1)
                "state changed :$state , pre state : $preState"
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED == action) {
                val device =
                    intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                "ACTION_ACL_CONNECTED device:" + device.name
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED == action) {
                val device =
                    intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                "ACTION_ACL_DISCONNECTED device:" + device.name
            }
        }
    }

}
