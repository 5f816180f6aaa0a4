/*
 * Drives one GATT connection to a BLE device, for writing print data and receiving notifications.
 * open stores the DeviceCallback and connects. The inner GattCallback passes connection changes,
 * service discovery and notified values to the BleEventHandler instead of acting on them itself.
 * write needs IS_CONNECTED and no write in progress. It slices the data by the companion's
 * chunkSize and hands the chunks to BleWriterKtImpl, with a wrapper that keeps the writing flag
 * current. setCallback turns on notifications on the first notifiable characteristic that accepts
 * them, and the read callback receives the values.
 */
package app.bluetooth

import android.annotation.TargetApi
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.content.Context
import android.os.Build
import androidx.lifecycle.Observer
import com.velnetro.ble.BleWriterKtImpl
import com.velnetro.ble.EventBus
import zalmerex.core.Logger

/**
 * Debug line of the bluetooth classes.
 */
internal val String.logd: Unit
  get() = Logger.debug(this)

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class GattPrinter(
  private val context: Context,
  private val device: BleDevice,
  val dispatcher: BleEventHandler
) : BluetoothConnection {

  private var gatt: BluetoothGatt? = null
  // Moves from UN_CONNECT to CONNECT_ING in connectGatt and to IS_CONNECTED on a connect result;
  // write and setCallback both require IS_CONNECTED.
  private var state: BleManager.ConnectState = BleManager.ConnectState.UN_CONNECT

  override fun getDevice(): BleDevice = device

  override fun getConnectState(): BleManager.ConnectState = state

  private var listener: DeviceCallback? = null

  // Set by WriteCallbackWrapper.onStart and cleared on completion or failure; while it is true,
  // write refuses new data with -1010.
  private var writing = false
  private var notifying = false
  private var notifyCharacteristic: BluetoothGattCharacteristic? = null
  private var readCallback: BleManager.DataCallback? = null

  private val gattCallback = GattCallback(device.name)

  // Wraps the caller's listener so that the writing flag follows the write's lifecycle before each
  // event is forwarded.
  inner class WriteCallbackWrapper(private val delegate: BleManager.ConnectListener) :
    BleManager.ConnectListener {

    override fun onFail(errCode: Int, msg: String, throwable: Throwable) {
      writing = false
      delegate.onFail(errCode, msg, throwable)
    }

    override fun onComplete() {
      writing = false
      delegate.onComplete()
    }

    override fun onStart() {
      writing = true
      delegate.onStart()

    }

  }

  override fun stopRead() {
    // Turns notifications off only if setCallback turned them on and a handle exists; the read
    // callback is cleared in every case.
    if (notifying && gatt != null) {
      val unregistered = gatt?.setCharacteristicNotification(notifyCharacteristic, false)
      gattCallback.setListener(null)
      "setCharacteristicNotification result: $unregistered".logd
    }
    readCallback = null
  }

  override fun onDataReceived(bytes: ByteArray) {
    readCallback?.onRead(bytes)
  }


  fun connectGatt() {
    // On API 23 and later, TRANSPORT_LE forces a low-energy link; older versions use the overload
    // without a transport.
    gatt = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      device.device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
    } else {
      device.device.connectGatt(context, false, gattCallback)
    }
    // A null handle is reported as a failure at once, and the state never becomes CONNECT_ING.
    if (gatt == null) {
      onFailure(1)
    } else {
      state = BleManager.ConnectState.CONNECT_ING
      listener?.onConnectStart(device)
    }
  }

  fun open(listener: DeviceCallback) {
    this.listener = listener
    connectGatt()
  }

  override fun onDisconnected() {
    state = BleManager.ConnectState.UN_CONNECT
    listener?.onDisconnected(device)
  }

  override fun onSuccess() {
    // With no handle there is nothing to discover, so disconnect runs instead of a connection
    // report.
    if (gatt == null) {
      disconnect()
      return
    }
    state = BleManager.ConnectState.IS_CONNECTED
    listener?.onConnected(device, 1)
    // Discovery must finish before write or setCallback can find characteristics in gatt.services;
    // its completion reaches onServicesDiscovered.
    gatt!!.discoverServices()
    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
      // The logged result only says whether the MTU request was sent, and nothing here changes
      // chunkSize.
      val requestMtu = gatt!!.requestMtu(100)
      "request mtu 100 , result :$requestMtu".logd
    }
  }

  // The code argument is ignored: listeners receive 1 and a fixed exception.
  override fun onFailure(code: Int) {
    state = BleManager.ConnectState.UN_CONNECT
    listener?.onConnectFailed(
      device,
      1,
      IllegalStateException("connect ble bluetooth failed!")
    )
  }

  inner class GattCallback(tag: String) : BaseGattCallback(tag), ConnectionStateObservable {

    /**
     * Publishes true or false for each characteristic write status to observers added through
     * ConnectionStateObservable.
     */
    private val connectionBus: EventBus<Boolean> = EventBus.create()

    /**
     * Sets the state here and leaves delivery of the result to the dispatcher instead of calling
     * the DeviceCallback.
     */
    override fun onConnected(gatt: BluetoothGatt) {
      state = BleManager.ConnectState.IS_CONNECTED
      "onConnectSuccess ,thread :${Thread.currentThread().name}".logd
      dispatcher.sendConnectResult(this@GattPrinter, true)
    }

    override fun onDisconnected(gatt: BluetoothGatt) {
      "onDisconnect ,thread :${Thread.currentThread().name}".logd
      state = BleManager.ConnectState.UN_CONNECT
      // Cleared before closing so write() and setCallback() return early and disconnect() never touches
      // the closed handle.
      this@GattPrinter.gatt = null
      dispatcher.sendDisconnect(this@GattPrinter)
      gatt.close()
    }

    override fun addObserver(observer: Observer<Boolean>) {
      connectionBus.addObserver(observer)
    }

    override fun removeObserver(observer: Observer<Boolean>) {
      connectionBus.removeObserver(observer)
    }

    override fun onCharacteristicWrite(
      gatt: BluetoothGatt?,
      characteristic: BluetoothGattCharacteristic,
      status: Int
    ) {
      super.onCharacteristicWrite(gatt, characteristic, status)
      // Any status other than GATT_SUCCESS publishes false.
      connectionBus.publish(status == BluetoothGatt.GATT_SUCCESS)
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
      super.onServicesDiscovered(gatt, status)
      // Signals readiness after the base class handles discovery, whatever the status.
      dispatcher.sendReady(this@GattPrinter)
    }
  }


  override fun write(packet: BleWriteData, count: Int, callBack: BleManager.ConnectListener) {
    // Checks run in this order: busy, not connected, no handle (returns without any callback), no
    // write characteristic.
    if (writing) {
      return callBack.onFail(
        -1010,
        "正在写入中，当前不能写入",
        BluetoothException(-1010, "正在打印中")
      )
    }
    if (state != BleManager.ConnectState.IS_CONNECTED) {
      return callBack.onFail(
        -1002,
        "设备未连接",
        BluetoothException(-1002, "设备未连接")
      )
    }
    val gatt = gatt ?: return
    val service = ServiceFinder.findWriteCharacteristic(gatt.services)
    if (service != null) {
      "write packet size:${packet.data.size} , count $count".logd
      // With chunkSize 20, a 45-byte packet becomes chunks of 20, 20 and 5 bytes; an empty packet
      // gives no chunks.
      val slices = ByteSlicer.split(packet.data, ServiceFinder.chunkSize)
      "slice data ${packet.data.size} into ${slices.size} chunks".logd
      BleWriterKtImpl.create().write(
        gatt,
        service,
        slices,
        count,
        gattCallback,
        WriteCallbackWrapper(callBack)
      )
    } else {
      callBack.onFail(
        -1006,
        "未找到打印服务",
        BluetoothException(-1006, "未找到打印服务")
      )
    }
  }

  override fun setCallback(callback: BleManager.DataCallback) {
    if (state != BleManager.ConnectState.IS_CONNECTED) {
      return callback.onError(
        -1002,
        "设备未连接",
        BluetoothException(-1002, "设备未连接")
      )
    }
    val gatt = gatt ?: return
    // Takes the first characteristic with the notify property from each service, so the list has
    // at most one entry per service.
    val details = ServiceFinder.findReadableCharacterList(gatt.services)
    "findReadableCharacterList  size :${details.size}".logd
    if (details.isEmpty()) {
      return callback.onError(
        -1004,
        "失败读取设备数据",
        BluetoothException(-1004, "连接设备失败:no notify descriptor")
      )
    }
    // Tries the candidates in order and keeps the first one for which enabling notifications
    // returns true; no candidates after it are tried.
    val enabledCharacteristic = details.firstOrNull { gatt.setCharacteristicNotification(it, true) }
    if (enabledCharacteristic == null) {
      notifying = false
      return callback.onError(
        -1003,
        "连接设备失败",
        BluetoothException(-1003, "连接设备失败:enable notify failed!")
      )
    }
    "start read character : ${enabledCharacteristic.uuid}".logd
    notifyCharacteristic = enabledCharacteristic
    notifying = true
    readCallback = callback
    gattCallback.setListener(object : BaseGattCallback.CharacteristicListener {
      override fun onCharacteristicReceived(characteristic: BluetoothGattCharacteristic) {
        "on notify read value:${characteristic.getValue()}".logd
        // Values from any other characteristic are only logged.
        if (characteristic == notifyCharacteristic) {
          dispatcher.sendData(this@GattPrinter, characteristic.value)
        }
      }
    })
  }

  override fun disconnect() {
    gatt?.disconnect()
    // When connected, only gatt.disconnect runs and cleanup waits for GattCallback.onDisconnected;
    // when idle or still connecting, the handle is closed here and the listener is told at once.
    if (state == BleManager.ConnectState.UN_CONNECT
      || state == BleManager.ConnectState.CONNECT_ING
    ) {
      state = BleManager.ConnectState.UN_CONNECT
      listener?.onDisconnected(device)
      gatt?.close()
      gatt = null
    }
  }

  override fun onTimeout() {
    disconnect()
  }

  override fun onReady() {

  }

  companion object ServiceFinder {
    private val CHARACTERISTIC_SPECS: Map<String, CharacteristicSpec> = mapOf(
      "49" to CharacteristicSpec(
        "49535343-fe7d-4ae5-8fa9-9fafd205e455",
        "49535343-8841-43f4-a8d4-ecbe34729bb3",
        "49535343-6daa-4d02-abf6-19569aca69fe"
      ),
      "ff00" to CharacteristicSpec(
        "0000ff00-0000-1000-8000-00805f9b34fb",
        "0000ff02-0000-1000-8000-00805f9b34fb"
      ),
      "eee0" to CharacteristicSpec(
        "0000eee0-0000-1000-8000-00805f9b34fb",
        "0000eee1-0000-1000-8000-00805f9b34fb"
      ),
    )


    private fun findReadableCharacterList(services: List<BluetoothGattService>) =
      services.mapNotNull { it.characteristics.firstOrNull { (it.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0 } }

    // Prefers the "eee0" service and falls back to the "49" service.
    private fun findWriteCharacteristic(services: List<BluetoothGattService>): BluetoothGattCharacteristic? {
      // Compares the lower-case string form of each service UUID with the table's strings.
      val service = services.firstOrNull { it.uuid.toString() == getSpecs()["eee0"]?.serverUuid }
      if (service != null) {
        // Works on a copy, so the shared table entry never has its characteristic set.
        val spec = getSpecs()["eee0"]!!.copy()
        spec.bindService(service)
        spec.characteristic = service.characteristics.firstOrNull { it.uuid.toString() == spec.charUuid }
        return spec.characteristic
      }
      val fallback = services.firstOrNull { it.uuid.toString() == getSpecs()["49"]?.serverUuid }
      if (fallback != null) {
        val spec = getSpecs()["49"]!!.copy()
        spec.bindService(fallback)
        // In the "49" service, either the write UUID or the notify UUID is accepted, whichever
        // characteristic comes first.
        spec.characteristic = fallback.characteristics.firstOrNull {
          it.uuid.toString() == spec.charUuid || it.uuid.toString() == getSpecs()["49"]?.notifyUuid
        }
        return spec.characteristic
      }
      return null
    }


    /**
     * 20 bytes fits the default 23-byte ATT MTU less its 3-byte write header; write reads this
     * value on every call.
     */
    private var chunkSize = 20

    /**
     * The negotiated MTU, kept apart from chunkSize.
     */
    private var mtu = 23

    fun setChunkSize(value: Int) {
      chunkSize = value
    }

    fun setMtu(value: Int) {
      mtu = value
    }


    fun getSpecs(): Map<String, CharacteristicSpec> = CHARACTERISTIC_SPECS
  }

  // Holds the UUID strings of a service, its write characteristic and an optional notify
  // characteristic; characteristic is set only on copies.
  class CharacteristicSpec(
    val serverUuid: String,
    val charUuid: String,
    val notifyUuid: String? = null,
  ) {
    var characteristic: BluetoothGattCharacteristic? = null

    fun copy(): CharacteristicSpec = CharacteristicSpec(serverUuid, charUuid, notifyUuid)

    // No-op; the characteristic is looked up by the caller.
    fun bindService(service: BluetoothGattService?) {
    }
  }

}
