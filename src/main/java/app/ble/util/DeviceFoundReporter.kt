/*
 * Streams scan results to JS, reporting each device that BleManager finds as one send of its name
 * and address. Every result goes out on the same JsCallback, so JS receives many results through
 * one callback id.
 */
package app.ble.util

import app.bluetooth.BleDevice
import app.bluetooth.BleManager
import zalmerex.core.JsCallback
import zalmerex.core.JsResult

/**
 * describe:刷新周围蓝牙列表使用的回调。持续多次反馈给前端
 */
class DeviceFoundReporter(private val jsCallback: JsCallback) : BleManager.DeviceFoundListener {

    override fun onDeviceFound(bluetoothDevice: BleDevice) {
        val describe = bluetoothDevice.describe()
        val message = "DeviceFoundCallBack onFound :$describe , js callback id ${jsCallback.callbackId} , thread : ${Thread.currentThread().name}"
        // The name is the wrapped device's name, so a device without one is sent with no name key.
        jsCallback.send(
            JsResult.of(
                toJsonObject(
                    "name" to bluetoothDevice.device.name,
                    "deviceId" to bluetoothDevice.device.address
                ),
            ).also {
                it.handled = true
            }
        )
    }
}
