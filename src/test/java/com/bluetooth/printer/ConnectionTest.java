/*
 * Robolectric tests of how BluetoothPrinter gets and keeps a connection: by address, with a
 * refused or unmakeable socket, from a printer connecting in, after a lost link, and across
 * Activity lifecycle calls. Connecting runs on background threads, so tests take the socket with
 * StandInPrinter.nextSocket and wait with waitForState or bounded polls. Handler messages arrive
 * only after the main looper is idled.
 */
package com.bluetooth.printer;

import static com.bluetooth.printer.StandInPrinter.MAC;
import static com.bluetooth.printer.StandInPrinter.printed;
import static com.bluetooth.printer.StandInPrinter.waitForState;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Connect by address, accept, lost connection, following the Activity. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    private final BluetoothPrinter printer = BluetoothPrinter.INSTANCE;
    /**
     * A created, started and resumed Activity for each test, used as the service's context.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @After
    public void tearDown() {
        StandInPrinter.forget();
    }

    @Test
    public void connectByAddressSavesItAndConnects() throws Exception {
        List<String> names = new ArrayList<>();
        StandInPrinter.bond(MAC, "BTP-01");
        printer.initService(activity, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == BluetoothPrinter.MESSAGE_DEVICE_NAME) {
                    names.add(msg.getData().getString(BluetoothPrinter.DEVICE_NAME));
                }
            }
        });
        printer.connectToPrinterUsingMacAddress(MAC);
        // The address is saved before connectToPrinterUsingMacAddress returns.
        assertEquals(MAC, PreferenceManager.getDefaultSharedPreferences(activity).getString("mBtpDevice", ""));
        BluetoothSocket socket = StandInPrinter.nextSocket();
        waitForState(BluetoothPrinter.STATE_CONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one device-name message, carrying the bonded device's name.
        assertEquals(List.of("BTP-01"), names);
        assertArrayEquals(new byte[] { 0x0A }, printed(socket, printer::printLineFeed));
    }

    @Test
    public void failedConnectListensAgain() throws Exception {
        StandInPrinter.bond(MAC, "BTP-01");
        printer.initService(activity);
        // Makes the next connect fail.
        StandInPrinter.refuse = true;
        printer.connectToPrinterUsingMacAddress(MAC);
        StandInPrinter.nextSocket();
        // Polls for up to 500 × 10 ms = 5 s, since the failure status is set on the connect
        // thread.
        for (int i = 0; i < 500 && !"Unable to connect device".equals(printer.getPrinterStatusMessage()); i++) {
            Thread.sleep(10);
        }
        assertEquals("Unable to connect device", printer.getPrinterStatusMessage());
        waitForState(BluetoothPrinter.STATE_LISTEN);
    }

    @Test
    public void socketThatCannotBeMadeFailsTheConnect() throws Exception {
        StandInPrinter.bond(MAC, "BTP-01");
        printer.initService(activity);
        StandInPrinter.noSocket = true;
        printer.connectToPrinterUsingMacAddress(MAC);
        // The same bounded poll, until connectThread is cleared.
        for (int i = 0; i < 500 && printer.connectThread != null; i++) Thread.sleep(10);
        assertNull(printer.connectThread);
        assertEquals("Unable to connect device", printer.getPrinterStatusMessage());
        // After a failed connect the printer is listening again.
        assertEquals(BluetoothPrinter.STATE_LISTEN, printer.getState());
    }

    @Test
    public void acceptsAPrinterThatConnectsIn() throws Exception {
        BluetoothDevice device = StandInPrinter.bond(MAC, "BTP-01");
        printer.initService(activity);
        assertEquals(BluetoothPrinter.STATE_LISTEN, printer.getState());
        // deviceConnected makes the blocked accept return a socket, which AcceptThread hands to
        // onConnected.
        BluetoothSocket socket = shadowOf(printer.acceptThread.serverSocket).deviceConnected(device);
        waitForState(BluetoothPrinter.STATE_CONNECTED);
        assertArrayEquals(new byte[] { 0x0A }, printed(socket, printer::printLineFeed));
    }

    @Test
    public void lostConnectionListensAgain() throws Exception {
        BluetoothSocket socket = StandInPrinter.connectPrinter();
        // Closing the feeder ends ConnectedThread's read with end of stream; since that is not a
        // cancel, listening restarts.
        shadowOf(socket).getInputStreamFeeder().close();
        waitForState(BluetoothPrinter.STATE_LISTEN);
    }

    @Test
    public void pauseStopsResumeReconnectsDestroyResets() throws Exception {
        StandInPrinter.connectPrinter();
        printer.onActivityPause();
        // Pause stops the service; resume then reconnects to the saved printer.
        assertEquals(BluetoothPrinter.STATE_NONE, printer.getState());
        printer.onActivityResume();
        StandInPrinter.nextSocket();
        waitForState(BluetoothPrinter.STATE_CONNECTED);

        printer.onActivityDestroy();
        assertEquals(BluetoothPrinter.STATE_NONE, printer.getState());
        // Destroy resets the status to 0, and commands then fail.
        assertEquals(0, printer.getPrinterStatus());
        assertFalse(printer.printLineFeed());
    }

    @Test
    public void skipAutoStopAndTheEnableRequestHoldPauseBack() throws Exception {
        // Saved before initService, so this address is the one connected after the result below.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("mBtpDevice", MAC).commit();
        printer.initService(activity);
        StandInPrinter.bond(MAC, "BTP-01");
        // A result for request code 2 with RESULT_OK connects, and the first pause after it keeps
        // the connection.
        printer.onActivityResult(2, Activity.RESULT_OK, null, activity);
        StandInPrinter.nextSocket();
        waitForState(BluetoothPrinter.STATE_CONNECTED);
        printer.onActivityPause();
        assertEquals(BluetoothPrinter.STATE_CONNECTED, printer.getState());
        printer.onActivityResume();

        // skipAutoStop keeps the connection through a pause; once it is cleared, the next pause
        // stops the service.
        printer.skipAutoStop = true;
        printer.onActivityPause();
        assertEquals(BluetoothPrinter.STATE_CONNECTED, printer.getState());
        printer.skipAutoStop = false;
        printer.onActivityPause();
        assertEquals(BluetoothPrinter.STATE_NONE, printer.getState());
    }
}
