/*
 * Runs one BLE scan at a time through the adapter's LE scanner. Each newly seen device that has a
 * name is added to a list and reported to the found listener. startScan installs a ScanCallback,
 * starts the scan and sets a 30-second timer on the main looper that stops it. It then clears the
 * list and reports the start. stopScan stops the scan, cancels the timer and reports completion. A
 * non-null scanCallback marks a running scan and gates both methods.
 */
package app.bluetooth

import android.annotation.TargetApi
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.os.Build
import android.os.Handler
import android.os.Looper

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class DeviceScanner(private val adapter: BluetoothAdapter?) {

    private val devices = mutableListOf<BleDevice>()
    private var scanCallback: ScanCallback? = null

    private val handler = Handler(Looper.getMainLooper())

    fun findDevice(name: String, address: String): BleDevice? {
        // Searches an array copy of the list rather than the list itself.
        return devices.toTypedArray().find { it.matches(name, address) }
    }

    val deviceList: MutableList<BleDevice>
        get() = devices


    private var scanListener: BleManager.DeviceFoundListener? = null
    private var scanStateListener: BleManager.ScanListener? = null

    fun clearListener() {
        scanListener = null
    }

    fun setListener(listener: BleManager.DeviceFoundListener) {
        scanListener = listener
    }

    fun startScan(cb: BleManager.ScanListener): Boolean {
        // A second start while a scan is running returns false, and the listener passed in is not
        // stored.
        if (scanCallback != null) {
            return false
        }
        this.scanStateListener = cb
        scanCallback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult?) {
                if (result == null) return
                val device: BluetoothDevice = result.device
                val safeDevice = BleDevice(device)
                val abandoned = safeDevice.hasNoName()
                val known = devices.firstOrNull { it.matches(device.name, device.address) }
                // A result is added only when no stored device matches its name and address and it
                // has a name; repeats and nameless devices are only logged.
                if (known == null && !abandoned) {
                    devices.add(safeDevice)
                    "onScanResult ${safeDevice.describe()} , rssi:${result.rssi} isLegacy:${result.scanRecord}".logd
                    scanListener?.onDeviceFound(safeDevice)
                } else {
                    "device found,but adandoned ${safeDevice.describe()} , rssi:${result.rssi} isLegacy:${result.scanRecord}".logd
                }
            }

            override fun onScanFailed(errorCode: Int) {
                scanStateListener?.onError(errorCode, "扫描设备错误")
            }

            override fun onBatchScanResults(results: MutableList<ScanResult>?) {
            }
        }

        // Throws if the adapter given to the constructor is null.
        val scanner =
            adapter!!.bluetoothLeScanner
        scanner.startScan(scanCallback)
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed(object : Runnable {
            override fun run() {
                if (scanCallback != null) {
                    stopScan()
                    scanCallback = null
                }
            }
        }, 30000L)
        // Clears the previous scan's results; this runs after the scanner has been started, not
        // before.
        devices.clear()
        scanStateListener?.onStart()
        return true
    }

    fun stopScan(): Boolean {
        if (scanCallback != null) {
            val bluetoothLeScanner =
                adapter?.bluetoothLeScanner
            bluetoothLeScanner?.stopScan(scanCallback)
            scanCallback = null
            handler.removeCallbacksAndMessages(null)
            this.scanStateListener?.onScanComplete()
        }
        // Returns true whether or not a scan was running.
        return true
    }

}
