/*
 * Runs the example Activity end to end in Robolectric with a bonded BTP-Example device. It picks
 * that device from the driver's list and lets the receipt print on connect. A pause and resume
 * force a reconnect before the Activity is destroyed. Finally it prints in hex every byte the
 * reader thread took from the first connection's sink.
 */
package com.bluetooth.printer.example;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.bluetooth.printer.BluetoothPrinter;
import com.bluetooth.printer.StandInPrinter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the example and plays the host's part only: Bluetooth on, a bonded stand-in printer, a tap
 * on its row in the device list. Prints in hex the bytes that the printer received.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleRun {
    /**
     * Shared by the reader thread and the test thread, so both lock on it.
     */
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    @Test
    public void run() throws Exception {
        StandInPrinter.bond(StandInPrinter.MAC, "BTP-Example");
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        // Runs the posted work so the device-list dialog exists.
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog's view is a LinearLayout whose second child is the device list. Row 0 is the
        // only bonded device.
        LinearLayout list = (LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        ((ListView) list.getChildAt(1)).performItemClick(null, 0, 0);

        // The printer reads while the Activity prints on the main thread.
        InputStream in = shadowOf(StandInPrinter.nextSocket()).getOutputStreamSink();
        // A daemon, because its loop never ends by itself; it stops on an exception or when the
        // JVM exits.
        Thread printerSide = new Thread(() -> read(in));
        printerSide.setDaemon(true);
        printerSide.start();
        StandInPrinter.waitForState(BluetoothPrinter.STATE_CONNECTED);
        // Idling delivers the connected message, whose handler prints the receipt on the main
        // thread.
        shadowOf(Looper.getMainLooper()).idle();

        // The app goes to the background and comes back: the driver reconnects.
        controller.pause().resume();
        // The reconnect opens a new socket. The reader keeps reading the first one's sink only.
        StandInPrinter.nextSocket();
        StandInPrinter.waitForState(BluetoothPrinter.STATE_CONNECTED);
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();

        while (in.available() > 0) Thread.sleep(10);
        synchronized (received) {
            byte[] bytes = received.toByteArray();
            System.out.println("the printer received " + bytes.length + " bytes:");
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < bytes.length; i++) {
                line.append(String.format("%02X ", bytes[i]));
                // Breaks the line after every 32 bytes and flushes the last partial line. With no
                // bytes at all, only the count is printed.
                if (i % 32 == 31 || i == bytes.length - 1) {
                    System.out.println(line.toString().trim());
                    line.setLength(0);
                }
            }
        }
    }

    private void read(InputStream in) {
        try {
            while (true) {
                synchronized (received) {
                    // A zero-length chunk reads 0 bytes and writes nothing, so an empty sink just
                    // loops.
                    byte[] chunk = new byte[in.available()];
                    received.write(chunk, 0, in.read(chunk, 0, chunk.length));
                }
                Thread.sleep(1);
            }
        } catch (Exception e) {
            // the run is over
        }
    }
}
