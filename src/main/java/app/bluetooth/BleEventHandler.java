/*
 * Moves Bluetooth connection events from any thread onto the main looper and hands them to the
 * BluetoothConnection carried in each message. Each send method packs the connection, plus a
 * result flag or data, into a Message with its own what-code. MessageHandler.dispatchMessage
 * switches on that code and calls the matching connection callback, so those callbacks run on the
 * main thread. cancelAll drops every message still queued.
 */
package app.bluetooth;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;

/**
 * 实现蓝牙连接回调
 */
public class BleEventHandler {

    private static final int MSG_TIMEOUT = 105;//超时处理
    private static final int MSG_ERROR = 102;//连接错误
    private static final int MSG_POST = 100;//连接结果
    private static final int MSG_READY = 103;//通知数据可读取
    private static final int MSG_DATA = 101;//数据读取
    private static final int MSG_DISCONNECT = 104;//断开连接

    public MessageHandler messageHandler;

    public BleEventHandler() {
        messageHandler = new MessageHandler(Looper.getMainLooper(), this);
    }

    /**
     * 通知连接结果
     * @param connection
     * @param result
     */
    public void sendConnectResult(BluetoothConnection connection, Boolean result) {
        Message msg = messageHandler.obtainMessage(MSG_POST);
        // The Boolean is packed into arg1 as 1 or 0, and dispatch treats only 1 as success;
        // unboxing makes a null result throw here.
        if(result) {
            msg.arg1 = 1;
        } else {
            msg.arg1 = 0;
        }
        msg.obj = connection;
        msg.sendToTarget();
    }

    /**
     * 通知可操作状态
     * @param connection
     */
    public void sendReady(BluetoothConnection connection) {
        Message msg = messageHandler.obtainMessage(MSG_READY, connection);
        msg.sendToTarget();
    }

    /**
     * 通知断开连接
     * @param connection
     */
    public void sendDisconnect(BluetoothConnection connection) {
        Message msg = messageHandler.obtainMessage(MSG_DISCONNECT, connection);
        msg.sendToTarget();
    }

    /**
     * 发送读取的数据
     * @param connection
     * @param data
     */
    public void sendData(BluetoothConnection connection, byte[] data) {
        Message msg = messageHandler.obtainMessage(MSG_DATA);
        // A Message carries one object, so the connection and the bytes travel together as a Pair,
        // which dispatch unpacks through first and second.
        msg.obj = Pair.create(connection, data);
        msg.sendToTarget();
    }

    /**
     * 取消所有消息
     */
    public void cancelAll() {
        // A null token removes every pending message and callback on this handler, so events
        // already sent but not yet dispatched are never delivered.
        messageHandler.removeCallbacksAndMessages(null);
    }

    /**
     * handler定义
     */
    public static class MessageHandler extends Handler {

        /**
         * The eventhandler argument is not kept; the handler only needs the looper.
         */
        public MessageHandler(Looper looper, BleEventHandler eventhandler) {
            super(looper);
        }

        //消息分发
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            switch (msg.what) {
                case MSG_POST:
                    //连接结果回调
                    BluetoothConnection device = (BluetoothConnection)msg.obj;
                    // A failed connect result is always reported with failure code 1.
                    if(1 == msg.arg1) {
                        //连接成功
                        device.onSuccess();
                    } else {
                        //连接失败
                        device.onFailure(1);
                    }
                    break;
                case MSG_DATA:
                    //收到数据
                    Pair<BluetoothConnection, byte[]> data = (Pair<BluetoothConnection, byte[]>)msg.obj;
                    data.first.onDataReceived(data.second);
                    break;
                case MSG_DISCONNECT:
                    //连接断开
                    removeMessages(MSG_ERROR);
                    BluetoothConnection disconnected = (BluetoothConnection)msg.obj;
                    disconnected.onDisconnected();
                    break;
                case MSG_READY:
                    //可读写状态
                    BluetoothConnection connection = (BluetoothConnection)msg.obj;
                    connection.onReady();
                    break;
                case MSG_TIMEOUT:
                    //超时
                    ((BluetoothConnection)msg.obj).onTimeout();
                    break;
                default:
                    break;
            }
        }
    }
}
