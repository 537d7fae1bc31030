/*
 * Covers the driver's start-up with an Activity: listening for and reconnecting a saved printer,
 * the argument and adapter checks, the request to turn Bluetooth on and both answers to it, and
 * the debug log. The handler turns every driver message into a "what:value" string. One list
 * comparison can then check both the order and the content of what the driver reported.
 */
package com.bluetooth.printer;

import static com.bluetooth.printer.StandInPrinter.MAC;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLog;

/** Start the service, ask to turn Bluetooth on, debug log. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    private final BluetoothPrinter printer = BluetoothPrinter.INSTANCE;
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Filled only when the main looper is idled, since the handler runs there.
     */
    private final List<String> messages = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // A state change carries the new state in arg1. Status and device-name messages carry
            // text in their Bundle under different keys.
            messages.add(msg.what + ":" + (msg.what == BluetoothPrinter.MESSAGE_STATE_CHANGE ? msg.arg1
                    : msg.getData().getString(msg.what == BluetoothPrinter.MESSAGE_STATUS ? BluetoothPrinter.STATUS_TEXT
                            : BluetoothPrinter.DEVICE_NAME)));
        }
    };

    @After
    public void tearDown() {
        StandInPrinter.forget();
    }

    private void savePrinter() {
        // commit writes synchronously, so the address is stored under mBtpDevice before
        // initService looks for a saved printer.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("mBtpDevice", MAC).commit();
    }

    @Test
    public void initServiceListensAndReconnectsTheSavedPrinter() throws Exception {
        StandInPrinter.bond(MAC, "BTP-01");
        savePrinter();
        assertTrue(printer.initService(activity, handler));
        // The saved printer is dialled on another thread; taking its socket shows the attempt was
        // made.
        StandInPrinter.nextSocket();
        StandInPrinter.waitForState(BluetoothPrinter.STATE_CONNECTED);
        // Messages wait on the main looper until this idle. The list then shows the status text,
        // states 1 and 2, the device name, and state 3, in that order.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("5:Bluetooth Printer is initialized OK", "1:1", "1:2", "4:BTP-01", "1:3"), messages);

        // A second call still answers true and reports that the service is already running.
        assertTrue(printer.initService(activity));
        assertEquals("Bluetooth Printer is already initialized - 1", printer.getPrinterStatusMessage());
    }

    @Test
    public void initServiceRefusesNullArgumentsAndAMissingAdapter() {
        assertThrows(IllegalArgumentException.class, () -> printer.initService(null));
        assertThrows(IllegalArgumentException.class, () -> printer.initService(activity, null));
        // With Bluetooth unsupported, initService throws rather than returning false.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertThrows(BluetoothNotSupportedException.class, () -> printer.initService(activity));
    }

    @Test
    public void bluetoothOffAsksToEnableItThenConnectsTheSavedPrinter() throws Exception {
        // bond is not called, so Bluetooth is not switched on and the driver asks the user to
        // enable it.
        savePrinter();
        assertTrue(printer.initService(activity));
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(2, request.requestCode);
        // Nothing is connected while the answer is still pending.
        assertEquals(BluetoothPrinter.STATE_NONE, printer.getState());

        // bond switches the adapter on before the answer is delivered, as the user's consent
        // would.
        StandInPrinter.bond(MAC, "BTP-01");
        printer.onActivityResult(2, Activity.RESULT_OK, null, activity);
        StandInPrinter.nextSocket();
        StandInPrinter.waitForState(BluetoothPrinter.STATE_CONNECTED);
    }

    @Test
    public void enableRefusedOrNoSavedPrinter() {
        printer.initService(activity);
        // A cancelled request leaves status 0 and a status text saying so.
        printer.onActivityResult(2, Activity.RESULT_CANCELED, null, activity);
        assertEquals("Bluetooth not enabled", printer.getPrinterStatusMessage());
        assertEquals(0, printer.getPrinterStatus());

        // Bluetooth is on now but no printer is saved. The driver reports status 1 and shows its
        // device list as a dialog.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        printer.onActivityResult(2, Activity.RESULT_OK, null, activity);
        assertEquals(1, printer.getPrinterStatus());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void debugServiceTurnsTheLogOnAndOff() {
        // With debug on, a notice is logged, and each later driver call logs its fully qualified
        // method name under the BluetoothPrinter tag.
        printer.setDebugService(true);
        printer.getDriverVersion();
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BluetoothPrinter")) logged.add(item.msg);
        assertTrue(logged.contains("Bluetooth Printer Service Debug - ON"));
        assertTrue(logged.contains("com.bluetooth.printer.BluetoothPrinter.getDriverVersion"));

        printer.setDebugService(false);
        // Clearing the log means the emptiness check sees only what the call below produced with
        // debug off.
        ShadowLog.reset();
        printer.getDriverVersion();
        assertTrue(ShadowLog.getLogsForTag("BluetoothPrinter").isEmpty());
    }
}
