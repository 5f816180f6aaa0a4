package ble.bridge

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import java.io.IOException
import java.util.UUID

/**
 * Opens the socket SocketConnector connects through: for BluetoothSocket.TYPE_RFCOMM an RFCOMM
 * socket to the device's serial port service; null when it cannot be made.
 */
object BluetoothSockets {

    private val SERIAL_PORT_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    fun create(type: Int, device: BluetoothDevice): BluetoothSocket? {
        if (type != BluetoothSocket.TYPE_RFCOMM) {
            return null
        }
        return try {
            device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID)
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }
}
