/*
 * Owns one connected socket: write sends bytes from the caller's thread, while run reads replies
 * in pieces of up to 1024 bytes into the printer's pendingData queue. When the stream ends or a
 * read fails, run starts listening again through BluetoothPrinter.INSTANCE.start(), unless cancel
 * closed the socket first. cancel sets its flag before closing, so the reader sees it.
 */
package com.bluetooth.printer;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

final class ConnectedThread extends Thread {
    final BluetoothPrinter printer;

    private final BluetoothSocket socket;
    private final InputStream inStream;
    private final OutputStream outStream;
    // Set by cancel(), so that a read ended by closing the socket is not taken for a lost printer.
    private volatile boolean cancelled = false;

    public ConnectedThread(BluetoothPrinter printer, BluetoothSocket socket) {
        this.printer = printer;
        this.socket = socket;
        InputStream tempIn = null;
        OutputStream tempOut = null;
        try {
            tempIn = socket.getInputStream();
            tempOut = socket.getOutputStream();
        } catch (IOException e) {
            DebugLog.logException("temp sockets not created", e);
        }
        inStream = tempIn;
        outStream = tempOut;
    }

    public final void cancel() {
        DebugLog.logTrace();
        // Set before close, so the read that the close ends already finds it true.
        cancelled = true;
        try {
            socket.close();
        } catch (IOException e) {
            DebugLog.logException("close() of connected socket failed", e);
        }
    }

    /**
     * Sends the bytes to the printer.
     */
    public final void write(byte[] buffer) {
        try {
            // A failed write is only logged; the caller is not told.
            outStream.write(buffer);
        } catch (IOException e) {
            DebugLog.logException("Exception during write", e);
        }
    }

    @Override
    public final void run() {
        setName("ConnectedThread");
        byte[] buffer = new byte[1024];
        int bytes;
        try {
            // What the printer sends is offered to pendingData; it is dropped while the queue is full.
            while ((bytes = inStream.read(buffer)) >= 0) {
                // Copies just the bytes read, because buffer is reused by the next read.
                printer.pendingData.offer(Arrays.copyOf(buffer, bytes));
            }
            DebugLog.logTrace("end of stream");
        } catch (IOException e) {
            DebugLog.logException("disconnected", e);
        }
        // The printer went away: listen again, as ConnectThread does after a failed connect.
        if (!cancelled) {
            BluetoothPrinter.INSTANCE.start();
        }
    }
}
