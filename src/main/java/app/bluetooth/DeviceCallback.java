package app.bluetooth;

import androidx.annotation.NonNull;

/**
 * Connect, connect failure, disconnect and connect start events for one device; a connect failure
 * also carries an error code and exception.
 */
public interface DeviceCallback {

    /**
     * 连接成功回调
     * @param device，连接到蓝牙设备
     */
    void onConnected(@NonNull BleDevice device, int rssi);

    void onConnectFailed(@NonNull BleDevice device, int ecode, @NonNull Exception e);

    /**
     * 断开连接回调
     * @param device，断开连接的设备
     */
    void onDisconnected(@NonNull BleDevice device);

    /**
     * 开始连接回调
     * @param device，正在连接的设备
     */
    void onConnectStart(@NonNull BleDevice device);
}
