/*
 * Waits on an insecure RFCOMM server socket for a printer to connect in, and hands each accepted
 * socket to the printer's onConnected while the printer is listening or connecting. The
 * constructor opens the socket from the printer's adapter. run loops on the blocking accept until
 * getState reports a connection. cancel, called from another thread, closes the socket so that
 * accept throws and the loop ends. A socket accepted in any other state is closed at once.
 */
package com.bluetooth.printer;

import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;

final class AcceptThread extends Thread {
    final BluetoothPrinter printer;

    /**
     * Null when listening could not start; run then returns at once and cancel does nothing.
     */
    final BluetoothServerSocket serverSocket;

    public AcceptThread(BluetoothPrinter printer) {
        this.printer = printer;
        // Insecure RFCOMM server for the BTP_UUID service record; an IOException leaves it null.
        BluetoothServerSocket tempSocket = null;
        try {
            tempSocket = printer.bluetoothAdapter.listenUsingInsecureRfcommWithServiceRecord(BluetoothPrinter.NAME,
                    BluetoothPrinter.BTP_UUID);
        } catch (IOException e) {
            DebugLog.logException("listen() failed", e);
        }
        serverSocket = tempSocket;
    }

    public final void cancel() {
        DebugLog.logTrace();
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (IOException e) {
            DebugLog.logException("close() of server failed", e);
        }
    }

    @Override
    public final void run() {
        setName("AcceptThread");
        if (serverSocket == null) return;
        BluetoothSocket socket;
        // Listen until connected; cancel() closes the server socket and ends accept() with an
        // IOException. getState() waits for start() to set LISTEN after starting this thread.
        while (printer.getState() != BluetoothPrinter.STATE_CONNECTED) {
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                DebugLog.logException("accept() failed", e);
                // After a failure or a cancel the thread simply ends; it does not start listening
                // again.
                break;
            }
            // The state check and the hand-over happen under the printer's lock, so code that also
            // locks printer cannot change the state between them.
            synchronized (printer) {
                switch (printer.connectionState) {
                    case BluetoothPrinter.STATE_LISTEN:
                    case BluetoothPrinter.STATE_CONNECTING:
                        // Normal case: take the printer that connected in.
                        printer.onConnected(socket, socket.getRemoteDevice());
                        break;
                    default:
                        // Not ready, or already connected: drop the new socket.
                        try {
                            socket.close();
                        } catch (IOException e) {
                            DebugLog.logException("Could not close unwanted socket", e);
                        }
                        break;
                }
            }
        }
    }
}
