/*
 * Connects to one Bluetooth device over an insecure RFCOMM socket on a background thread and
 * reports the outcome to the owning BluetoothPrinter. The constructor creates the socket, run()
 * connects it, and cancel() may close it from another thread, which makes a blocking connect end
 * with an IOException. On failure run() notifies the printer, closes the socket and calls start()
 * on BluetoothPrinter.INSTANCE; on success it clears the printer's connect-thread reference under
 * that lock, then hands over socket and device.
 */
package com.bluetooth.printer;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;

final class ConnectThread extends Thread {
    final BluetoothPrinter printer;

    /**
     * Null when creation failed; both run() and cancel() check for this.
     */
    private final BluetoothSocket socket;
    private final BluetoothDevice device;

    public ConnectThread(BluetoothPrinter printer, BluetoothDevice device) {
        this.printer = printer;
        this.device = device;
        // Insecure RFCOMM socket for the BTP_UUID service record; an IOException at creation
        // leaves it null, and run() then fails the connect.
        BluetoothSocket tempSocket = null;
        try {
            tempSocket = device.createInsecureRfcommSocketToServiceRecord(BluetoothPrinter.BTP_UUID);
        } catch (IOException e) {
            DebugLog.logException("create() failed", e);
        }
        socket = tempSocket;
    }

    public final void cancel() {
        DebugLog.logTrace();
        try {
            if (socket != null) socket.close();
        } catch (IOException e) {
            DebugLog.logException("close() of connect socket failed", e);
        }
    }

    @Override
    public final void run() {
        setName("ConnectThread");
        // An active discovery scan slows a connect, so it is stopped first.
        printer.bluetoothAdapter.cancelDiscovery();
        try {
            // A missing socket takes the same failure path as a refused connection.
            if (socket == null) throw new IOException("socket was not created");
            socket.connect();
        } 
        catch (IOException e) {
            DebugLog.logException("Connect failed : ", e);
            printer.connectionFailed();
            try {
                if (socket != null) socket.close();
            }
            catch (IOException e2) {
                DebugLog.logException("unable to close() socket during connection failure", e2);
            }
            // The early return keeps onConnected from being reached after a failure.
            BluetoothPrinter.INSTANCE.start();
            return;
        }
        // clearConnectThread runs under the BluetoothPrinter.INSTANCE lock; onConnected is called
        // after the lock is released.
        synchronized (BluetoothPrinter.INSTANCE) {
        	printer.clearConnectThread();
        }
        printer.onConnected(socket, device);
    }
}
