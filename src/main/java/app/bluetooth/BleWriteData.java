/*
 * Holds the bytes to write; the constructor keeps the array it was given.
 */
package app.bluetooth;

import androidx.annotation.NonNull;

/**
 * 写出数据
 */
public class BleWriteData {

    public byte[] data;

    public BleWriteData(@NonNull byte[] data) {
        this.data = data;
    }
}
