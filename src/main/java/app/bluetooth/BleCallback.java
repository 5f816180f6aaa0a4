/*
 * Marker interface: a BleCallback gets only the DeviceCallback connection events and adds none of
 * its own.
 */
package app.bluetooth;

public interface BleCallback extends DeviceCallback {
}
