/*
 * Runs one classic Bluetooth discovery at a time, capped at 30 seconds, and collects distinct
 * found devices. A receiver registered in the constructor handles ACTION_FOUND by building a
 * DeviceInfo, dropping it if ignored or already listed, storing new ones and passing them to the
 * listener. ACTION_DISCOVERY_FINISHED, the timeout or an explicit call all end the scan through
 * stopScan. A non-null callback marks a scan in progress: startScan sets it and calls onStart,
 * stopScan calls onStop and clears it. unregisterReceiver has to be called once the scanner is no
 * longer needed.
 */
package com.velnetro.classical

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
import bluetooth.DeviceInfo
import bluetooth.DeviceManager

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
internal class DeviceScannerV15Impl(
    private val context: Context,
    private val adapter: BluetoothAdapter?
) {
    /**
     * Cleared at each startScan and exposed as is through deviceList.
     */
    private val devices: MutableList<DeviceInfo> =
        ArrayList()
    /**
     * Doubles as the running flag; startScan refuses while it is set.
     */
    private var callback: DeviceManager.DiscoveryCallback? = null
    /**
     * Main-thread handler that only carries the scan timeout.
     */
    private val handler =
        Handler(Looper.getMainLooper())
    /**
     * Set independently of scans and kept across them until clearListener.
     */
    private var listener: DeviceManager.DiscoveryListener? = null
    private val receiver: SingBroadcastReceiver =
        SingBroadcastReceiver()
    fun clearListener() {
        listener = null
    }

    fun setListener(listener: DeviceManager.DiscoveryListener) {
        this.listener = listener
    }

    init {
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
            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED == action) {
                stopScan()
            } else if (BluetoothDevice.ACTION_FOUND == action) {
                val bluetoothDevice: BluetoothDevice? =
                    intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                val device =
                    DeviceInfo(
                        bluetoothDevice
                    )
                // Short.MIN_VALUE when the broadcast carries no RSSI.
                val rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE)
                val bluetoothClass = intent.getParcelableExtra<Parcelable>(BluetoothDevice.EXTRA_CLASS)
                "found devices: " +
                    device.displayName() +
                    " , rssi:" +
                    rssi +
                    " EXTRA_CLASS:" +
                    bluetoothClass
                // Compares by name and address, with a null name replaced by an empty string.
                var isSame = false
                for (known in devices) {
                    //has added, ignore it
                    if (known.matches(
                            bluetoothDevice?.name ?: "",
                            bluetoothDevice?.address
                        )
                    ) {
                        isSame = true
                        "same device ,abandon " + device.displayName()
                        break
                    }
                }
                // A device seen twice in one scan is stored and reported once; ignored devices are
                // neither stored nor reported.
                val skip = device.isIgnored() || isSame
                if (!skip) {
                    devices.add(
                        DeviceInfo(
                            bluetoothDevice
                        )
                    )
                }
                if (!skip) {
                    "onScanResult " +
                        device.displayName() +
                        " , rssi:" +
                        rssi +
                        ", listener:" +
                        listener
                    if (listener != null) {
                        listener!!.onDeviceFound(device)
                    }
                }
            }
        }
    }

    fun unregisterReceiver() {
        context.unregisterReceiver(receiver)
    }

    /**
     * Returns false and changes nothing if a scan is already running.
     */
    fun startScan(cb: DeviceManager.DiscoveryCallback): Boolean {
        if (callback != null) {
            return false
        }
        callback = cb
        devices.clear()
        adapter!!.startDiscovery()
        // Drops any timeout left from an earlier scan, then posts one that calls stopScan 30000 ms
        // later if the scan is still marked running.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({
            if (callback != null) {
                stopScan()
                callback = null
            }
        }, 30000L)
        devices.clear()
        if (callback != null) {
            callback!!.onStart()
        }
        return true
    }

/**
 * Does nothing without a running scan, so onStop fires once per scan whichever of finish, timeout
 * or explicit stop comes first; always returns true.
 */
fun stopScan(): Boolean {
        if (callback != null) {
            adapter?.cancelDiscovery()
            handler.removeCallbacksAndMessages(null)
            if (callback != null) {
                callback!!.onStop()
            }
            callback = null
        }
        return true
    }

    /**
     * The live list, not a copy, so it grows during a scan and empties when the next one starts.
     */
    val deviceList: List<DeviceInfo>
        get() = devices
}
