package app.ble.util

import app.bluetooth.BleCallback
import app.bluetooth.BleDevice
import zalmerex.core.JsCallback
import zalmerex.core.JsResult

/**
 * Reports BLE events to JS as name, deviceId and status. Status is 2 for a scan result, 3 for a
 * scan failure, 4 for connected and 1 for disconnected.
 */
class JsConnectCallback(private val jsCallBack: JsCallback) : BleCallback {

    override fun onScanResult(device: BleDevice, rssi: Int) {
        jsCallBack.send(
            JsResult.of(
                toJsonObject(
                    "name" to device.device.name,
                    "deviceId" to device.device.address,
                    "status" to 2
                )
            )
        )
    }

    override fun onScanFailure(device: BleDevice, code: Int, exception: Exception) {
        jsCallBack.send(
            JsResult.of(
                toJsonObject(
                    "name" to device.device.name,
                    "deviceId" to device.device.address,
                    "status" to 3
                )
            )
        )
    }

    /**
     * Connected is sent with successJson, not wrapped in a JsResult like the other events.
     */
    override fun onConnected(device: BleDevice) {
        jsCallBack.successJson(
            toJsonObject(
                "name" to device.device.name,
                "deviceId" to device.device.address,
                "status" to 4
            )
        )
    }

    override fun onDisconnected(device: BleDevice) {
        jsCallBack.send(
            JsResult.of(
                toJsonObject(
                    "name" to device.device.name,
                    "deviceId" to device.device.address,
                    "status" to 1
                )
            )
        )
    }
}
