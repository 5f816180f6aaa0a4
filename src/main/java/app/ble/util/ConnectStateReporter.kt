/*
 * Bridges one device's connection lifecycle to a JS callback. Each DeviceCallback event (start,
 * connected, failed or disconnected) sends one JSON object of name, deviceId and a connected code.
 * The object is built by toJsonObject and wrapped in a JsResult marked handled. Every event goes
 * through the same JsCallback, so JS can tell them apart only by the connected value. The Context
 * is kept only for saving the device on a successful connect.
 */
package app.ble.util

import android.content.Context
import app.bluetooth.BleDevice
import app.bluetooth.BleManager
import app.bluetooth.DeviceCallback
import zalmerex.core.JsCallback
import zalmerex.core.JsResult

class ConnectStateReporter(val context: Context,private val jsCallback: JsCallback) : DeviceCallback {

    /**
     * The name comes from the BleDevice itself, while deviceId is the address of the device it
     * wraps.
     */
    override fun onConnected(device: BleDevice, rssi: Int) {
        jsCallback.send(
            JsResult.of(
                toJsonObject(
                    "name" to device.name,
                    "deviceId" to device.device.address,
                    "connected" to BleManager.ConnectState.IS_CONNECTED.code
                ),
            ).also {
                // Each of the four events sets handled to true on its JsResult before sending, so
                // all of them reach JS the same way.
                it.handled = true
            }
        )

        // Only a connect stores the device, by name and address, through BleUtils.
        BleUtils.saveConnectDevice(context,device.name, device.address)
    }

    /**
     * A connect failure sends the literal 4 instead of a ConnectState code.
     */
    override fun onConnectFailed(device: BleDevice, code: Int, exception: Exception) {
        // The code and exception arguments are not forwarded, so JS sees only the device and the
        // fixed value.
        jsCallback.send(
            JsResult.of(
                toJsonObject(
                    "name" to device.name,
                    "deviceId" to device.device.address,
                    "connected" to 4
                ),

                ).also {
                    it.handled = true
                }
        )
    }

    /**
     * Only the report is sent here; nothing saved on connect is cleared.
     */
    override fun onDisconnected(device: BleDevice) {
        jsCallback.send(
            JsResult.of(
                toJsonObject(
                    "name" to device.name,
                    "deviceId" to device.device.address,
                    "connected" to BleManager.ConnectState.UN_CONNECT.code
                ),
            ).also {
                it.handled = true
            }
        )
    }

    /**
     * Reports the in-progress state with the CONNECT_ING code, before any connected or failed
     * event for the device.
     */
    override fun onConnectStart(device: BleDevice) {
        jsCallback.send(
            JsResult.of(
                toJsonObject(
                    "name" to device.name,
                    "deviceId" to device.device.address,
                    "connected" to BleManager.ConnectState.CONNECT_ING.code
                ),
            ).also {
                it.handled = true
            }
        )
    }

}
