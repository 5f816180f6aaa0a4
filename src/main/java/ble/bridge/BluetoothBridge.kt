/*
 * Adapts a SocketConnector link to the BluetoothConnection interface for one BleDevice, tracking a
 * connect state that gates writes and reads. attach stores the BleCallback and starts a
 * connection, and ConnectorCallback passes the socket's outcome to the BleEventHandler. onSuccess,
 * onFailure and onDisconnected update the state and notify the BleCallback. Writes are refused
 * while one is running or when not connected, and setCallback starts reading only once connected.
 * Incoming bytes are cut down to the text between the first two CRLF markers before going to the
 * dispatcher.
 */
package ble.bridge

import android.bluetooth.BluetoothSocket
import android.util.Log
import app.bluetooth.BleCallback
import app.bluetooth.BleDevice
import app.bluetooth.BleEventHandler
import app.bluetooth.BleManager
import app.bluetooth.BleWriteData
import app.bluetooth.BluetoothConnection
import app.bluetooth.BluetoothException
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

// BluetoothBridge 是public的
class BluetoothBridge(
    private val device: BleDevice,
    private val dispatcher: BleEventHandler,
) : BluetoothConnection {
    /**
     * Only onSuccess sets IS_CONNECTED, and both write and setCallback require it.
     */
    private var state: BleManager.ConnectState = BleManager.ConnectState.UN_CONNECT

    private var quit = false

    private var socketConnector: SocketConnector? = null
    private var callback: BleCallback? = null

    /**
     * Set by setCallback when reading starts; onDataReceived forwards to it and does nothing while
     * it is null.
     */
    private var readCallback: BleManager.DataCallback? = null

    /**
     * Must run before connect or any connection event, since those dereference callback with !!.
     */
    fun attach(callBack: BleCallback) {
        this.callback = callBack
        connect(0)
    }

    override fun getDevice(): BleDevice = device

    override fun stopRead() {
        // Stopping is forwarded only while connected. In any other state this does nothing.
        if (state == BleManager.ConnectState.IS_CONNECTED) {
            socketConnector?.stopRead()
        }
    }

    /**
     * reconnectTime is not read. Each call builds a new SocketConnector and replaces the earlier
     * reference.
     */
    fun connect(reconnectTime: Int) {
        if (quit) {
            Log.e("BluetoothBridge", "bridge quit!  , connect, $this")
            callback!!.onConnectFailed(
                device,
                1,
                BluetoothException(1, "连接错误：bridge quit! ")
            )
            return
        }

        socketConnector = SocketConnector(device.device)
        socketConnector!!.connect(ConnectorCallback())
        state = BleManager.ConnectState.CONNECT_ING
        callback!!.onConnectStart(device)

    }


    /**
     * Resetting state makes later write and setCallback calls fail with -1002.
     */
    override fun onDisconnected() {
        state = BleManager.ConnectState.UN_CONNECT
        callback!!.onDisconnected(device)
    }

    override fun onSuccess() {
        state = BleManager.ConnectState.IS_CONNECTED
        callback!!.onConnected(device, 0)
    }

    override fun onReady() {
    }

    override fun onTimeout() {
    }

    /**
     * The BleCallback always receives code 1 here, whatever code arrives.
     */
    override fun onFailure(code: Int) {
        state = BleManager.ConnectState.UN_CONNECT
        callback!!.onConnectFailed(
            device,
            1,
            BluetoothException(
                1,
                "连接失败"
            )
        )

    }

    override fun onDataReceived(bytes: ByteArray) {
        readCallback?.onRead(bytes)
    }


    /**
     * onError and onConnected leave state alone and only report to the dispatcher; onCancelled
     * resets state itself.
     */
    inner class ConnectorCallback : SocketConnector.ConnectListener {
        override fun onError(e: Exception) {
            dispatcher.sendConnectResult(this@BluetoothBridge, false)
        }

        override fun onConnected(socket: BluetoothSocket) {
            dispatcher.sendConnectResult(this@BluetoothBridge, true)
        }

        override fun onCancelled() {
            // Runs on the main thread, so the state reset, sendDisconnect and clearing the connector
            // happen there in that order.
            MainScope().launch {
                state = BleManager.ConnectState.UN_CONNECT
                dispatcher.sendDisconnect(this@BluetoothBridge)
                socketConnector = null
            }
        }
    }

    /**
     * Maps write events onto the ConnectListener: start to onStart, error to onFail with a
     * BluetoothException built from the same code and message, and success to onComplete.
     */
    class WriteCallbackProxy(
        private val delegate: BleManager.ConnectListener,
    ) : SocketConnector.WriteListener {
        override fun onStart() {
            this.delegate.onStart()
        }

        override fun onError(errorCode: Int, message: String) {
            this.delegate.onFail(errorCode, message, BluetoothException(errorCode, message))
        }


        override fun onSuccess() {
            this.delegate.onComplete()
        }

    }

    inner class ReadCallbackProxy(
        val delegate: BleManager.DataCallback,
    ) : SocketConnector.ReadListener {
        override fun onError(errorCode: Int, message: String) {
            // Errors reach the delegate on the main thread, while onData dispatches on the calling
            // thread.
            MainScope().launch {
                delegate.onError(errorCode, message, BluetoothException(errorCode, message))
            }
        }

        override fun onData(byteArray: ByteArray) {
            try {
                // Decoded with the platform default charset.
                val result = String(byteArray)

                // the payload sits between the first two "\r\n" markers
                var start = result.indexOf("\r\n")

                // Example: "\r\nABC\r\n" gives start 0 and end 5; skipping the two marker
                // characters makes start 2, so the payload is "ABC". "\r\n\r\n" yields an empty
                // payload, which is still dispatched. Text after the second marker is dropped, and
                // data without two markers is discarded.
                val end = result.indexOf("\r\n", start + 1)
                if (start != -1 && end != -1) {
                    start += 2
                    val payload = result.substring(start, end)

                    "解析数据:$payload"

                    dispatcher.sendData(this@BluetoothBridge, payload.toByteArray())

                } else {
                    "数据解析fail:$result"
                }

            } catch (e: Throwable) {
                // Any exception in decoding or dispatch is printed and that chunk is lost.
                e.printStackTrace()
            }

        }

    }

    /**
     * State is not changed here.
     */
    override fun disconnect() {
        "disconnect:${device.describe()}"
        socketConnector?.close()
    }

    override fun write(
        packet: BleWriteData,
        count: Int,
        delegate: BleManager.ConnectListener
    ) {
        // A running write is rejected with -1010 before the connection check, so this code wins
        // when both apply.
        if (socketConnector?.isWriting() == true) {
            delegate.onFail(-1010, "正在写入中，当前不能写入", BluetoothException(-1010, "正在打印中"))
            return
        }
        if (socketConnector != null && state == BleManager.ConnectState.IS_CONNECTED) {
            "write packet size:${packet.data.size} , 打印次数 : $count"
            // The whole packet is sent as a single chunk. count is only logged.
            val packets = ArrayList<ByteArray>()

            packets.add(packet.data)
            socketConnector!!.write(packets, WriteCallbackProxy(delegate))
        } else {
            delegate.onFail(-1002, "设备未连接", BluetoothException(-1002, "设备未连接"))
        }
    }

    override fun getConnectState(): BleManager.ConnectState {
        return state
    }

    /**
     * If connected but socketConnector is null, nothing happens and dataCallback gets no error.
     */
    override fun setCallback(dataCallback: BleManager.DataCallback) {
        if (state == BleManager.ConnectState.IS_CONNECTED) {

            socketConnector?.also {
                readCallback = dataCallback
                socketConnector!!.read(ReadCallbackProxy(dataCallback))
            }

        }else{
            dataCallback.onError(-1002,"设备未连接",BluetoothException(-1002, "设备未连接"))
        }

    }
}
