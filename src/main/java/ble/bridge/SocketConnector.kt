/*
 * Wraps one BluetoothDevice in an RFCOMM link and runs connect, write and read as coroutines. Each
 * coroutine does its blocking socket work on the IO dispatcher and reports to listeners on the
 * main thread. Write and read work only after connect has stored a connected socket, because both
 * check isConnected first. The volatile flags writing, reading and cancelled are shared between
 * the main and IO threads. Close sets cancelled, stops reading, cancels both jobs and closes the
 * socket.
 */
package ble.bridge

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import app.bluetooth.BluetoothException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import java.io.IOException

class SocketConnector(private val device: BluetoothDevice) {

    /**
     * onCancelled is called only from close, and only when the socket was connected at that
     * moment.
     */
    interface ConnectListener {

        @WorkerThread
        fun onConnected(socket: BluetoothSocket)

        @WorkerThread
        fun onError(e:Exception)

        fun onCancelled()
    }

    interface WriteListener {
        fun onStart()

        fun onSuccess()

        fun onError(code :Int , message: String)
    }

    interface ReadListener {
        fun onData(bytes: ByteArray)

        fun onError(code: Int, message: String)
    }

    /**
     * writeBytes catches this inside its own try, so a caller sees it only as onError with code 1.
     */
    class WriteException(code :Int , message: String) : BluetoothException(code , message)

    /**
     * Each listener field keeps the callback of the latest call, replacing any earlier one.
     */
    private var connectListener: ConnectListener? = null
    private var writeListener: WriteListener? = null
    private var readListener: ReadListener? = null

    private var socket: BluetoothSocket? = null
    private var writeJob: Job? = null
    private var readJob: Job? = null

    @Volatile
    private var writing = false
    @Volatile
    private var reading = false
    /**
     * Nothing resets this flag. After close, read returns without any callback, and a connect that
     * finishes later closes its socket.
     */
    @Volatile
    private var cancelled = false


    fun connect(callback: ConnectListener) {

        connectListener = callback

        // The IO block yields null when socket creation gives null or connect throws, and either
        // case is reported through onError.
        GlobalScope.launch(Dispatchers.Main) {
            val mySocket = withContext(Dispatchers.IO) {
                val tSocket = BluetoothSockets.create(BluetoothSocket.TYPE_RFCOMM, device)
                if (tSocket != null) {
                    try {
                        tSocket.connect()
                        return@withContext tSocket
                    }catch (e:Exception) {
                        e.printStackTrace()
                    }
                }
                return@withContext null
            }

            if (mySocket != null) {
                // The socket is stored and the listener is called on the main thread once the IO
                // block returns. A close() made while connecting closes the new link at once.
                socket = mySocket
                if (cancelled) close() else connectListener?.onConnected(mySocket)
            } else {
                connectListener?.onError(BluetoothException(1 , "connect fail "))
            }

        }
    }

    fun logThread(text:String) {
        Thread.currentThread().apply {
            val message = "thread : $name , $text   "
        }
    }

    /**
     * Sends every array in list order, then flushes once. The first exception stops the batch and
     * reports failure. If no socket is stored, it returns without calling any listener.
     */
    private fun writeBytes(byteList: List<ByteArray>) {
        val tSocket = socket ?: return
        writeJob = GlobalScope.launch(Dispatchers.Main) {
            writing = true
            val success = withContext(Dispatchers.IO) {
                try {
                    val outputStream =  tSocket.outputStream ?: throw WriteException(10001 ,
                        "写入数据失败 ")
                    // Removing items works on a copy, so the caller's list is left unchanged.
                    val list = byteList.toMutableList()

                    while (list.size > 0) {
                        val bytes = list.removeAt(0)
                        outputStream.write(bytes)
                    }

                    outputStream.flush()
                    return@withContext true
                }catch (e:Exception) {
                    e.printStackTrace()
                    return@withContext false
                }
            }
            // The flag is cleared before the listener runs, so isWriting is already false inside
            // onSuccess or onError.
            writing = false
            if (success) {
                writeListener?.onSuccess()
            } else {
                writeListener?.onError(1 , "写入数据失败" )
            }
        }
    }

    /**
     * Clearing reading makes the read loop exit at its next check. Cancelling the job also stops
     * collection, and dropping the listener ensures no late data is delivered.
     */
    fun stopRead() {
        if (!isConnected()) return
        if (!reading) return
        reading = false
        readJob?.cancel()
        readListener = null
    }

    fun read(callback: ReadListener) {
        if (!isConnected()) {
            callback.onError(1 , "设备未连接")
            return
        }
        // Only one read can run at a time, so a second call gets onError while the first is
        // active.
        if (reading) {
            callback.onError(1 , "正在读取设备数据中")
            return
        }

        readListener = callback

        if (cancelled) {
            return
        }

        readJob = MainScope().launch {
            reading = true
            // One 40-byte buffer is reused on every pass, so each emit sends a copy that later
            // reads cannot overwrite.
            val data: Flow<ByteArray> = flow {
                val byteArray = ByteArray(40)
                try {
                    while (reading) {
                        val tSocket = socket ?: break
                        val inputStream = tSocket.inputStream
                        // 可读数据超过40字节时才读取
                        if (inputStream.available() > 40) {
                            val len = inputStream.read(byteArray)
                            if (len != -1) {
                                emit(byteArray.copyOf())
                            }
                        }
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }

                // Reached when reading is cleared, the socket is missing or an IOException occurs.
                // Resetting the flag lets a new read start.
                reading = false
            }

            // flowOn moves the socket loop to IO, while collection and onData stay on the main
            // thread of MainScope.
            data.flowOn(Dispatchers.IO).collect {
                logThread("collect data : $it")
                readListener?.onData(it)
            }

        }
    }

    /**
     * Returns false until connect has stored a socket, and after that it follows the socket's own
     * state.
     */
    @Synchronized
    internal fun isConnected() : Boolean {
        return socket?.isConnected ?: false
    }

    fun isWriting() : Boolean {
        return writing
    }

    @MainThread
    fun write(byteList: List<ByteArray>, writeCallback: WriteListener) {
        if (isConnected()) {
            writeListener = writeCallback

            // The flag is set before writeBytes launches, so isWriting is true from the moment
            // onStart runs.
            writing = true
            writeCallback.onStart()
            writeBytes(byteList)
            logThread("MSG_WRITE")
            return
        } else {
            writeCallback.onError(1 , "设备未连接")
        }
    }

    /**
     * 关闭该连接并释放内存
     */
    @MainThread
    fun close() {
        cancelled = true
        stopRead()
        // The state is sampled before anything is closed, so onCancelled and socket.close run only
        // for a link that was connected here.
        val connected = isConnected()
        writeJob?.apply {
            if (!isCancelled) {
                // 取消写
                cancel()
            }
        }
        readJob?.apply {
            if (!isCancelled) {
                // 取消读操作
                cancel()
            }
        }

        if (connected) {
            connectListener?.onCancelled()
            try {
                socket?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }

}
