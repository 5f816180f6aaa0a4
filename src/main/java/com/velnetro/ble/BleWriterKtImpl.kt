package com.velnetro.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.lifecycle.Observer
import app.bluetooth.BleManager.ConnectListener
import app.bluetooth.BluetoothException
import app.bluetooth.ConnectionStateObservable
import app.bluetooth.TagLogger
import kotlinx.coroutines.*
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * 蓝牙写入
 */

@RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class BleWriterKtImpl(private val logger: TagLogger) {

    private fun log(message: String = "") {
        val currentThread: Thread = Thread.currentThread()
        message + " ,KtPrinter thread : " + currentThread.name
    }

    fun write(
        gatt: BluetoothGatt,
        character: BluetoothGattCharacteristic,
        bytes: List<ByteArray>,
        repeatCount: Int,
        observable: ConnectionStateObservable,
        callback: ConnectListener
    ) {
        val handler = WriteErrorHandler(this, callback)
        // Writes run on the IO dispatcher; each chunk is asked for on the main thread. Any exception,
        // including the write timeout below, goes to WriteErrorHandler, which reports code -2.
        GlobalScope.launch(Dispatchers.IO + handler) {
            // Listener callbacks are always posted to the main thread.
            MainScope().launch {
                callback.onStart()
            }
            var success = true
            // The whole chunk list is sent repeatCount times. A count of zero or less sends
            // nothing and still reports success.
            repeat(repeatCount) {
                for (index in bytes.indices) {
                    val chunk = bytes[index]
                    "write Chunk $index"
                    val writeSuccess =
                        writeChunk2Ble(gatt, character, observable, chunk)
                    if (!writeSuccess) {
                        // Once any chunk fails, success stays false; no later pass sets it back to
                        // true.
                        success = false
                        logger.error("KtPrinter write error index of $index in ${bytes.size} chunks")
                        break
                    }
                }
            }
            MainScope().launch {
                if (success) {
                    callback.onComplete()
                    logger.debug("KtPrinter write  ${bytes.size} chunks success!")
                } else {
                    callback.onFail(-1, "写入失败", BluetoothException(-1, "写入失败"))
                    logger.error("KtPrinter write  ${bytes.size} chunks error!")
                }
            }
        }
    }

    private class WriteErrorHandler(
        private val impl: BleWriterKtImpl,
        private val callback: ConnectListener
    ) : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            MainScope().launch {
                impl.log()
                callback.onFail(-2, "写入错误", exception)
            }
        }
    }

    companion object {
        fun create(
            logger: TagLogger = TagLogger("BLEManagerLogger"),
            scope: CoroutineScope = MainScope()
        ): BleWriterKtImpl {
            return BleWriterKtImpl(logger)
        }
    }

    private suspend fun writeChunk2Ble(
        bluetoothGatt: BluetoothGatt,
        writeCharacteristic: BluetoothGattCharacteristic,
        owner: ConnectionStateObservable,
        chunk: ByteArray
    ): Boolean {
        // The value is set first because writeCharacteristic sends the characteristic's current
        // value.
        writeCharacteristic.value = chunk
        "suspend thread :${Thread.currentThread().name}"
        // Wait up to 2 seconds for the write result published by the observable
        val writeSuccess = withTimeoutOrNull(2000L) {
            suspendCancellableCoroutine<Boolean> { cont ->
                val observer = object : ChangeObserver<Boolean>() {
                    override fun handleChange(changed: Boolean, current: Observer<Boolean>) {
                        // Remove the observer before resuming so a later published result cannot
                        // resume this continuation a second time.
                        owner.removeObserver(current)
                        "onChanged $changed,cont.isActive :${cont.isActive}"
                        if (cont.isActive) {
                            "resume by result:$changed"
                        }
                        cont.resume(changed)
                    }
                }
                // Observers are added on the main thread, the same thread that dispatches and
                // removes them. The write is asked for only once the observer is in place, so a
                // quick answer is not missed.
                MainScope().launch {
                    owner.addObserver(observer)
                    // False means the request was never queued, so no result will be published
                    // and waiting would only time out. An exception ends the wait as the write's.
                    try {
                        if (!bluetoothGatt.writeCharacteristic(writeCharacteristic)) {
                            observer.onChanged(false)
                        }
                    } catch (e: Exception) {
                        owner.removeObserver(observer)
                        cont.resumeWithException(e)
                    }
                }
            }
        } ?: throw BluetoothException(-2, "timeout for response of write value")
        "resume thread :$writeSuccess"
        return writeSuccess
    }

    /**
     * The observer passes itself to handleChange so an anonymous subclass can unregister itself.
     */
    abstract class ChangeObserver<T> : Observer<T> {

        abstract fun handleChange(changed: T, observer: Observer<T>)

        override fun onChanged(t: T) {
            handleChange(t, this)
        }
    }


}
