/*
 * Wraps an Android BluetoothDevice and copies its name and address into strings so devices can be
 * compared by those two values. The constructor copies them once through loadInfo, and matches
 * compares against that copy, while hasNoName reads the live device name.
 */
package app.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * 蓝牙设备信息，可以用于比较蓝牙设备
 */
public class BleDevice {

    /**
     * 蓝牙设备名称
     */
    public String name = "";
    /**
     * 蓝牙设备地址
     */
    public String address = "";

    public BluetoothDevice device;

    public BleDevice(BluetoothDevice device) {
        this.device = device;
        loadInfo();
    }

    /**
     * @return 设备名称、地址
     */
    public String describe() {
        return "blue device ,name :" + name + ",address: " + address;
    }

    /**
     * @return 获取设备信息
     */
    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * 提取设备重要参数
     */
    public final void loadInfo() {
        // A null name or address from the platform leaves the empty-string default in place, so
        // the equals calls in matches are made on a non-null field after construction.
        String bleName = device.getName();
        if(bleName != null) {
            name = bleName;
        }
        String bleAddress = device.getAddress();
        if(bleAddress != null) {
            address = bleAddress;
        }
    }

    /**
     * 判断当前设备是否有设备名称
     * @return
     */
    public boolean hasNoName() {
        return (device.getName() == null || device.getName().isEmpty());
    }

    /**
     * 比较当前设备名称、地址是否和已知相等
     * @param name
     * @param address
     * @return
     */
    public boolean matches(String name, String address) {
        return this.name.equals(name) && this.address.equals(address);
    }
}
