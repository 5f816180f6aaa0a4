package app.ble.util

import app.bluetooth.BleCallback
import app.bluetooth.BleDevice
import zalmerex.core.JsCallback
import zalmerex.core.JsResult

/**
 * Reports BLE events to JS as name, deviceId and status. Status is 2 for connected, 3 for a
 * connect failure, 4 for disconnected and 1 for connect start.
 */
class JsConnectCallback(private val jsCallBack: JsCallback) : BleCallback {

    override fun onConnected(device: BleDevice, rssi: Int) {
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

    override fun onConnectFailed(device: BleDevice, code: Int, exception: Exception) {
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
     * Disconnected is sent with successJson, not wrapped in a JsResult like the other events.
     */
    override fun onDisconnected(device: BleDevice) {
        jsCallBack.successJson(
            toJsonObject(
                "name" to device.device.name,
                "deviceId" to device.device.address,
                "status" to 4
            )
        )
    }

    override fun onConnectStart(device: BleDevice) {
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
