package app.bluetooth;

import androidx.annotation.NonNull;

/**
 * Scan, connect and disconnect events for one device; a scan failure also carries an error code
 * and exception.
 */
public interface DeviceCallback {

    /**
     * 扫描结果
     * @param device,扫描到的蓝牙设备
     */
    void onScanResult(@NonNull BleDevice device, int rssi);

    void onScanFailure(@NonNull BleDevice device, int ecode, @NonNull Exception e);

    /**
     * 连接成功回调
     * @param device，连接到蓝牙设备
     */
    void onConnected(@NonNull BleDevice device);

    /**
     * 断开连接回调
     * @param device，断开连接的设备
     */
    void onDisconnected(@NonNull BleDevice device);
}
