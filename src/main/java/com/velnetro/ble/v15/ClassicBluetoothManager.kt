/*
 * Implements BleManager on classic Bluetooth. Scanning goes to a DeviceScannerV15Impl created on
 * first use, and connections are BluetoothBridge objects tracked by address in two maps. Each
 * bridge that connect creates is wrapped in ConnectCallbackProxy, which moves its address from
 * connectingDevices to connectedDevices as callbacks arrive and passes every event to the caller's
 * callback and then to all registered DeviceCallback listeners. A receiver registered in the
 * constructor disconnects every bridge when the adapter turns off, and disconnects a connected
 * bridge whose device drops its ACL link. release unregisters both this receiver and the
 * scanner's.
 */
package com.velnetro.ble.v15

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import app.bluetooth.BleCallback
import app.bluetooth.BleDevice
import app.bluetooth.BleEventHandler
import app.bluetooth.BleManager
import app.bluetooth.BluetoothConnection
import app.bluetooth.DeviceCallback
import ble.bridge.BluetoothBridge

class ClassicBluetoothManager(private val context: Context) : BleManager {

    private val adapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
    /**
     * Maps address to bridge for links whose onConnected has fired; only the proxy callbacks add
     * or remove entries.
     */
    private val connectedDevices = hashMapOf<String, BluetoothBridge>()
    /**
     * Maps address to bridge from onConnectStart until the first connected, failed or disconnected
     * callback; connect looks in both maps before creating a bridge.
     */
    private val connectingDevices = hashMapOf<String, BluetoothBridge>()
    /**
     * Stays null until a scan or a found-device listener is requested.
     */
    private var scanner: DeviceScannerV15Impl? = null

    /**
     * Wraps the caller's callback for one bridge so the maps follow its state; each event updates
     * the maps before the shared listeners are told.
     */
    private inner class ConnectCallbackProxy(val delegate: BleCallback, val localBridge: BluetoothBridge) : BleCallback {

        override fun onConnected(device: BleDevice, rssi: Int) {
            connectingDevices.remove(device.device.address)

            delegate.onConnected(device, rssi)
            //只有所有的流程都完成了 才添加到已连接列表
            connectedDevices.put(device.device.address, localBridge)
            // Listeners hear of the connection only after the bridge is in connectedDevices, so a
            // listener that calls connect for this address gets this bridge back.
            for (listener: DeviceCallback in listeners) {
                listener.onConnected(device, rssi)
            }
        }

        override fun onConnectFailed(device: BleDevice, code: Int, exception: Exception) {
            // The address is removed from both maps because a failure may arrive from either
            // state.
            connectingDevices.remove(device.device.address)
            connectedDevices.remove(device.device.address)

            delegate.onConnectFailed(device, code, exception)
            for (listener in listeners) {
                listener.onConnectFailed(device, code, exception)
            }
        }

        override fun onDisconnected(device: BleDevice) {
            connectingDevices.remove(device.device.address)

            delegate.onDisconnected(device)

            // The delegate runs while the bridge is still listed as connected; the bridge is
            // removed before the shared listeners are told.
            connectedDevices.remove(device.device.address)
            "proxy remove connect device" + device.describe()
            for (listener in listeners) {
                listener.onDisconnected(device)
            }
        }

        /**
         * The bridge is marked connecting until onConnected moves it to connectedDevices.
         */
        override fun onConnectStart(device: BleDevice) {
            connectingDevices.put(device.device.address, localBridge)
            delegate.onConnectStart(device)
            for (listener in listeners) {
                listener.onConnectStart(device)
            }
        }
    }

    inner class SingBroadcastReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.getAction()
            if (BluetoothAdapter.ACTION_STATE_CHANGED == action) {

                // EXTRA_STATE falls back to -1 when absent, which matches no state; only STATE_OFF
                // leads to a disconnect.
                val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)
                "state changed :" + state + " , pre state : " + intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1)
                if (state == BluetoothAdapter.STATE_OFF) {
                    disconnectAll()
                }
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED == action) {
                //外部连接
                val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)

            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED == action) {
                val bluetoothDevice = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                // Only connected bridges are checked, by name and address; the first match is
                // disconnected and the method returns.
                for (item in connectedDevices.values) {
                    val device = item.device
                    if (device.matches(bluetoothDevice.name, bluetoothDevice.address)) {
                        "已经连接的设备被外部断开:" + item.device
                        item.disconnect()
                        return
                    }
                }
            }
        }
    }

    private val dispatcher: BleEventHandler = BleEventHandler()

    private val receiver = SingBroadcastReceiver()

    init {
        val filter = IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)

        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)

        context.registerReceiver(receiver, filter)
    }

    private val listeners = mutableListOf<DeviceCallback>()

    /**
     * Listeners are cleared before disconnectAll, so proxy callbacks fired by the disconnects find
     * the listener list empty; pending dispatcher work is then cancelled and the receiver
     * unregistered.
     */
    override fun release() {
        //停止扫描
        scanner?.unregisterReceiver()
        // The scanner's receiver is already unregistered, but stopScan still cancels discovery and
        // reports completion to any active scan callback.
        this.stopScan()
        //断开
        this.removeDeviceFoundListener()
        removeConnectStateListener()
        this.disconnectAll()
        dispatcher.cancelAll()
        context.unregisterReceiver(receiver)
    }

    override fun setDeviceFoundListener(listener: BleManager.DeviceFoundListener) {
        ensureScanner()
        scanner?.setListener(listener)
    }

    override fun setConnectStateListener(callback: DeviceCallback) {
        listeners.add(callback)
    }

    /**
     * Returns an existing bridge if the address is connected or connecting, and bluetoothCallBack
     * is then not attached. A new bridge is not stored here; it enters connectingDevices when its
     * proxy receives onConnectStart.
     */
    override fun connect(device: BleDevice, timeout: Int, bluetoothCallBack: BleCallback): BluetoothConnection {

        val address = device.device.address
        var connection: BluetoothBridge? = null
        if (connectedDevices.containsKey(address)) {
            connection = connectedDevices[address]
        } else if (connectingDevices.containsKey(address)) {
            connection = connectingDevices[address]
        } else {
            connection = BluetoothBridge(device, dispatcher)
            connection.attach(ConnectCallbackProxy(bluetoothCallBack, connection))
        }
        return connection!!
    }

    override fun removeDeviceFoundListener() {
        scanner?.clearListener()
    }

    override fun stopScan(): Boolean {
        // Reports success when there is no scanner, since no scan can be running.
        return scanner?.stopScan() ?: true
    }

    override fun findDevice(name: String, address: String): BleDevice? {
        return null
    }

    override fun getDevices(): MutableList<BleDevice> {
        // Returns the scanner's own list, which startScan clears, or a new empty list when there
        // is no scanner.
        return scanner?.devices ?: mutableListOf()
    }

    override fun removeConnectStateListener() {
        listeners.clear()
    }

    /**
     * Codes -1000 and -1001 report a missing adapter and a disabled adapter; otherwise the result
     * comes from the scanner, which gives false if a scan is already running.
     */
    override fun startScanWithCallback(callBack: BleManager.ScanListener): Boolean {
        if (adapter == null) {
            callBack.onError(-1000, "设备没有蓝牙")
            return false
        }
        if (!adapter.isEnabled) {
            callBack.onError(-1001, "蓝牙没有打开")
            return false
        }

        ensureScanner()
        val scanner = this.scanner ?: return false
        return scanner.startScan(callBack)
    }

    fun disconnectAll() {
        // Iterates over copies of the values so the maps can change during disconnect without
        // disturbing the loop; connecting bridges are disconnected first.
        for (connecting in connectingDevices.values.toList()) {
            connecting.disconnect()

        }

        for (connected in connectedDevices.values.toList()) {
            connected.disconnect()
        }
    }


    /**
     * Building the scanner registers its receiver, so this creates it only once per manager.
     */
    fun ensureScanner() {
        if (scanner == null) {
            scanner = DeviceScannerV15Impl(this.context, adapter)
        }
    }
}
