/*
 * Runs classic Bluetooth discovery and collects the named, deduplicated devices it finds.
 * startScan stores the scan callback, starts discovery and posts a 30 second timeout. The scan
 * ends in stopScan, which can be reached from that timeout, from the system's discovery-finished
 * broadcast or from a direct call, whichever comes first. A non-null callBack marks a scan in
 * progress, and both starting and stopping check it.
 */
package com.velnetro.ble.v15

import android.annotation.TargetApi
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import app.bluetooth.BleDevice
import app.bluetooth.BleManager

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
class DeviceScannerV15Impl(private val context: Context, private val adapter: BluetoothAdapter?) {

    private var callBack: BleManager.ScanListener? = null

    private var listener: BleManager.DeviceFoundListener? = null
    /**
     * Holds the devices found in the current scan and is cleared at each start;
     * ClassicBluetoothManager.getDevices returns this same list.
     */
    val devices = mutableListOf<BleDevice>()
    /**
     * The handler holds only the timeout, so clearing all its callbacks cancels that timeout,
     * which runs on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    fun unregisterReceiver() {
        context.unregisterReceiver(receiver)
    }

    inner class SingBroadcastReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.getAction()
            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED == action) {
                stopScan()
            } else if (BluetoothDevice.ACTION_FOUND == action) {
                val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                val deviceWrapper = BleDevice(device)
                // RSSI falls back to Short.MIN_VALUE when the extra is absent; it is only used in
                // the log string.
                val rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE)
                val bluetoothClass = intent.getParcelableExtra<Parcelable>(BluetoothDevice.EXTRA_CLASS)

                "found devices: " + deviceWrapper.describe() + " , rssi:" + rssi + " EXTRA_CLASS:" + bluetoothClass

                var sameDevice = false;
                // Matches on name and address against the devices already kept; a repeat or a
                // nameless device is dropped without telling the listener.
                for (registeredDevice in devices) {
                    if (registeredDevice.matches(device.name, device.address)) {
                        "same device ,abandon " + deviceWrapper.describe();
                        sameDevice = true;
                        break;
                    }
                }

                if (!(deviceWrapper.hasNoName() || sameDevice)) {
                    devices.add(BleDevice(device))

                    "onScanResult " + deviceWrapper.describe() + " , rssi:" + rssi + " isLegacy:"
                    listener?.onDeviceFound(deviceWrapper)
                }
            }
        }
    }

    private val receiver = SingBroadcastReceiver()

    init {
        val filter = IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)

        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

        context.registerReceiver(receiver, filter)
    }

    fun clearListener() {
        listener = null
    }

    fun setListener(listener: BleManager.DeviceFoundListener) {
        this.listener = listener
    }

    fun startScan(cb: BleManager.ScanListener): Boolean {
        // Returns false and leaves the running scan untouched if a scan is already active.
        if (callBack != null) {
            return false
        }

        callBack = cb

        devices.clear()
        adapter!!.startDiscovery()
        handler.removeCallbacksAndMessages(null)
        // After 30000 ms the scan is stopped if it is still running, which reports onScanComplete.
        handler.postDelayed(object : Runnable {
            override fun run() {
                if (callBack != null) {
                    stopScan()
                    callBack = null
                }
            }

        }, 30000L)

        devices.clear();
        callBack?.onStart()

        return true
    }

    fun stopScan(): Boolean {
        // Acts only while a scan is running, so repeated calls report onScanComplete once; it
        // always returns true.
        if (callBack != null) {
            adapter?.cancelDiscovery()
            handler.removeCallbacksAndMessages(null)
            callBack?.onScanComplete()
            callBack = null
        }

        return true
    }

}
