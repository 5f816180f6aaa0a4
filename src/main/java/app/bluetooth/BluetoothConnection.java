package app.bluetooth;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;

/**
 * @desc 蓝牙连接接口
 */
public interface BluetoothConnection {

    /**
     * 写出数据
     * @param data
     * @param count     打印次数
     * @param listener
     */
    void write(@NonNull BleWriteData data, int count, @NonNull BleManager.ConnectListener listener);

    /**
     * 断开连接
     */
    void disconnect();

    /**
     * 获取设备
     * @return
     */
    BleDevice getDevice();

    /**
     * 获取连接状态
     * @return
     */
    BleManager.ConnectState getConnectState();

    /**
     * 停止读取数据
     */
    void stopRead();

    /**
     * @desc 发送连接成功消息
     */
    @MainThread
    void onSuccess();

    /**
     * @desc 发送状态为连接超时
     */
    @MainThread
    void onTimeout();

    /**
     * @desc 发送连接失败消息
     */
    @MainThread
    void onFailure(int ecode);

    /**
     * @desc 通知可用,可以读取数据区
     */
    @MainThread
    void onReady();

    /**
     * @desc 通知断开连接
     */
    @MainThread
    void onDisconnected();

    /**
     * @desc 接收到数据
     * @param data
     */
    @MainThread
    void onDataReceived(@NonNull byte[] data);

    /**
     * 设置当前数据回调
     * @param callback
     */
    @MainThread
    void setCallback(@NonNull BleManager.DataCallback callback);
}
