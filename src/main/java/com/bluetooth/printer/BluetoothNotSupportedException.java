/*
 * A checked exception with one fixed message and no cause.
 */
package com.bluetooth.printer;

/**
 * Thrown by initService when the device has no Bluetooth adapter.
 */
public class BluetoothNotSupportedException extends Exception {
    public BluetoothNotSupportedException() {
        super("Bluetooth is not supported on this device");
    }
}
