/*
 * Checked exception for Bluetooth errors that keeps only the message; the code argument is not
 * retained.
 */
package app.bluetooth;

public class BluetoothException extends Exception {

    public BluetoothException(int code, String msg){
        super(msg);
    }
}
