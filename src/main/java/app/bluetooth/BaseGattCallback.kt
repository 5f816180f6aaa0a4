/*
 * Base BluetoothGattCallback for one GATT connection, where subclasses supply onConnected and
 * onDisconnected and onConnectionStateChange dispatches to them. Notifications go to an optional
 * CharacteristicListener. Read and write results are forwarded to an optional delegateCallback
 * that subclasses set. Every override calls the superclass first. A successful MTU change is
 * stored in GattPrinter, and service discovery only reports each characteristic's properties
 * through log.
 */
package app.bluetooth

import android.annotation.TargetApi
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.os.Build

/**
 * This annotation only silences lint for newer APIs; it does not guard any call at runtime.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
abstract class BaseGattCallback(private val tag: String) : BluetoothGattCallback() {

    /**
     * Replaced at any time through setListener; when it is null, notifications reach no listener.
     */
    private var listener: CharacteristicListener? = null
    /**
     * Protected so that subclasses can install it; only characteristic read and write results are
     * forwarded to it, and no other event is.
     */
    protected var delegateCallback: BluetoothGattCallback? = null
    /**
     * Called whenever newState is STATE_CONNECTED, whatever the status value is.
     */
    abstract fun onConnected(gatt: BluetoothGatt)
    /**
     * Called whenever newState is STATE_DISCONNECTED, including after a failed connect attempt
     * that reports that state.
     */
    abstract fun onDisconnected(gatt: BluetoothGatt)

    fun log(message: String) {
        val lastMsg = "device:${tag} , $message"
    }

    fun setListener(listener: CharacteristicListener?) {
        this.listener = listener
    }

    override fun onCharacteristicChanged(
        gatt: BluetoothGatt?,
        characteristic: BluetoothGattCharacteristic
    ) {
        super.onCharacteristicChanged(gatt, characteristic)
        // Requests a fresh read of the changed characteristic, whose result comes back through
        // onCharacteristicRead and so to delegateCallback.
        gatt?.readCharacteristic(characteristic)
        val thread = Thread.currentThread().name
        val message = "Thead name $thread ,onCharacteristicChanged :${String(characteristic.value)}"
        listener?.onCharacteristicReceived(characteristic)
    }

    override fun onCharacteristicRead(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int
    ) {
        super.onCharacteristicRead(gatt, characteristic, status)
        // Forwards every read result, failed statuses included, because status is not checked
        // before forwarding.
        delegateCallback?.onCharacteristicRead(gatt, characteristic, status)
        log("onCharacteristicRead :${String(characteristic.value)} , uuid: ${characteristic.uuid}")
    }

    override fun onCharacteristicWrite(
        gatt: BluetoothGatt?,
        characteristic: BluetoothGattCharacteristic,
        status: Int
    ) {
        super.onCharacteristicWrite(gatt, characteristic, status)
        val size = characteristic.value.size

        log(
            "onCharacteristicWrite status:$status , size = $size , thread = ${
                Thread.currentThread().name
            }"
        )
        // The delegate receives the write result only after the superclass call and the log call
        // have run.
        delegateCallback?.onCharacteristicWrite(gatt, characteristic, status)
    }

    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        super.onConnectionStateChange(gatt, status, newState)
        log("onConnectionStateChange status:$status,new status :$newState")
        // Other states, such as connecting or disconnecting, fall through with no action.
        when (newState) {
            BluetoothProfile.STATE_CONNECTED -> {
                onConnected(gatt)
                log("onConnectSuccess ")
            }

            BluetoothProfile.STATE_DISCONNECTED -> {
                log("onDisconnect ")
                onDisconnected(gatt)
            }
        }
    }

    override fun onDescriptorRead(
        gatt: BluetoothGatt?,
        descriptor: BluetoothGattDescriptor,
        status: Int
    ) {
        super.onDescriptorRead(gatt, descriptor, status)
        log("onDescriptorRead ,size ${descriptor.value.size} , value: ${String(descriptor.value)}")
    }

    override fun onDescriptorWrite(
        gatt: BluetoothGatt?,
        descriptor: BluetoothGattDescriptor?,
        status: Int
    ) {
        super.onDescriptorWrite(gatt, descriptor, status)
        log("onDescriptorWrite ")
    }

    override fun onMtuChanged(gatt: BluetoothGatt?, mtu: Int, status: Int) {
        super.onMtuChanged(gatt, mtu, status)
        log("onMtuChanged  mtu:$mtu, status:$status")
        // Only a successful negotiation updates GattPrinter, so a failed request leaves it
        // untouched.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            GattPrinter.setMtu(mtu)
        }
    }

    override fun onPhyRead(gatt: BluetoothGatt?, txPhy: Int, rxPhy: Int, status: Int) {
        super.onPhyRead(gatt, txPhy, rxPhy, status)
        log("onPhyRead")
    }

    override fun onPhyUpdate(gatt: BluetoothGatt?, txPhy: Int, rxPhy: Int, status: Int) {
        super.onPhyUpdate(gatt, txPhy, rxPhy, status)
        log("onPhyUpdate ")
    }

    override fun onReadRemoteRssi(gatt: BluetoothGatt?, rssi: Int, status: Int) {
        super.onReadRemoteRssi(gatt, rssi, status)
        log("onReadRemoteRssi $rssi,$status")
    }

    override fun onReliableWriteCompleted(gatt: BluetoothGatt?, status: Int) {
        super.onReliableWriteCompleted(gatt, status)
        log("onReliableWriteCompleted ")
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        super.onServicesDiscovered(gatt, status)
        log("onServicesDiscovered :${gatt.services.map { it.uuid.toString() }}")
        // Walks every characteristic of every discovered service and builds one text line for
        // each.
        gatt.services.forEach {
            it.characteristics.forEach { characteristic ->
                val properties = characteristic.properties
                var propertyText = "properties:${characteristic.properties}"
                // Each check masks a single property bit; for example, properties 18 (read 2 plus
                // notify 16) yields "properties:18 , read  , notify".
                if (properties and BluetoothGattCharacteristic.PROPERTY_READ > 0) {
                    propertyText += " , read "
                }
                if (properties and BluetoothGattCharacteristic.PROPERTY_WRITE > 0) {
                    propertyText += " , write "
                }
                if (properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE > 0) {
                    propertyText += " , write no response"
                }
                if (properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY > 0) {
                    propertyText += " , notify"
                }
                log("service uuid:${it.uuid},characteristics ${characteristic.uuid}, $propertyText")
            }
        }
    }

    /**
     * Installed through setListener; it receives each characteristic reported to
     * onCharacteristicChanged.
     */
    interface CharacteristicListener {
        fun onCharacteristicReceived(characteristic: BluetoothGattCharacteristic)
    }

}
