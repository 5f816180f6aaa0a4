/*
 * Declares the Bluetooth manager contract: scanning with a ScanListener and a DeviceFoundListener,
 * looking up found devices by name and address, and connecting a BleDevice with a timeout to get a
 * BluetoothConnection. Connection state is reported through a DeviceCallback. Nested types give
 * the connection-state codes and the listener shapes for writes, data reads and scans. release
 * ends scans, callbacks and connections together.
 */
package app.bluetooth;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public interface BleManager {

    /**
     * Each state carries a fixed numeric code: connecting is 0, connected is 1 and not connected
     * is 2.
     */
    enum ConnectState {
        /**
         * 正在连接
         */
        CONNECT_ING(0),
        /**
         * 已经连接
         */
        IS_CONNECTED(1),
        /**
         * 没有连接
         */
        UN_CONNECT(2);

        public int code;

        ConnectState(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * 添加连接状态回调
     * @param deviceCallback，蓝牙设备回调
     */
    void setConnectStateListener(@NonNull DeviceCallback deviceCallback);

    /**
     * 根据设备名称、地址查询设备
     * @return
     */
    @Nullable
    BleDevice findDevice(@NonNull String name, @NonNull String address);

    /**
     * 移除所有连接状态回调
     */
    void removeConnectStateListener();

    /**
     * 释放扫描、回调和所有连接
     */
    void release();

    /**
     * 停止扫描
     * @return
     */
    boolean stopScan();

    /**
     * 获取查询到的所有设备
     * @return
     */
    List<BleDevice> getDevices();

    /**
     * 添加搜索设备监听
     * @param listener
     */
    void setDeviceFoundListener(@NonNull DeviceFoundListener listener);

    /**
     * 带回调的扫描
     * @param listener
     * @return
     */
    boolean startScanWithCallback(@NonNull ScanListener listener);

    /**
     * 连接指定设备
     * @param bluetoothDevice
     * @param timeout
     * @param callback
     */
    BluetoothConnection connect(@NonNull BleDevice bluetoothDevice, int timeout, @NonNull BleCallback callback);

    /**
     * 移除搜索设备监听
     */
    void removeDeviceFoundListener();

    /**
     * 设备的查询回调
     */
    interface DeviceFoundListener {

        /**
         * 当查询到设备时回调
         * @param device
         */
        void onDeviceFound(@NonNull BleDevice device);
    }

    /**
     * Progress listener passed to BluetoothConnection.write, with start, completion, and failure
     * with a code, message and cause; each method is marked for the main thread.
     */
    interface ConnectListener {

        /**
         * 开始连接
         */
        @MainThread
        void onStart();

        /**
         * 写入完成
         */
        @MainThread
        void onComplete();

        /**
         * 写入失败
         */
        @MainThread
        void onFail(int code, @NonNull String msg, @NonNull Throwable throwable);
    }

    /**
     * Receives the bytes read from a connection, or an error with a code, a message and a
     * BluetoothException.
     */
    interface DataCallback {

        void onRead(byte[] data);

        void onError(int code, String msg, BluetoothException exception);
    }

    interface ScanListener {

        void onError(int ecode, String emsg);

        void onStart();

        void onScanComplete();
    }
}
