/*
 * Robolectric tests of the dialog that showDeviceList opens. The paired list shows only bonded
 * printers, a scan fills the found list from discovery broadcasts, a tap saves the address and
 * connects, and cancelling stops discovery and unregisters the receiver. Views are found by their
 * index in the dialog's LinearLayout, and broadcasts reach the receiver only once the main looper
 * is idled.
 */
package com.bluetooth.printer;

import static com.bluetooth.printer.StandInPrinter.MAC;
import static com.bluetooth.printer.StandInPrinter.waitForState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

/** Pick a paired printer, scan for new printers. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
    /**
     * An address never bonded in these tests, used for the printer the scan finds.
     */
    private static final String NEW_MAC = "00:11:22:AA:BB:DD";
    private final BluetoothPrinter printer = BluetoothPrinter.INSTANCE;
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Set by showList; view reads the children of this dialog.
     */
    private AlertDialog dialog;

    @After
    public void tearDown() {
        StandInPrinter.forget();
    }

    /** Shows the list and returns the dialog's view at that place: lists at 1 and 3, progress 4, button 5. */
    private View showList(int place) {
        printer.initService(activity);
        printer.showDeviceList(activity);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        return view(place);
    }

    private View view(int place) {
        return ((LinearLayout) shadowOf(dialog).getView()).getChildAt(place);
    }

    private String savedAddress() {
        return PreferenceManager.getDefaultSharedPreferences(activity).getString("mBtpDevice", "");
    }

    private void broadcast(String action, BluetoothDevice device) {
        activity.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Delivers the broadcast to the registered DiscoveryReceiver before the asserts run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pairedPrintersAreListedAndATapConnects() throws Exception {
        BluetoothDevice headset = StandInPrinter.device("00:11:22:33:44:01", "Headset");
        BluetoothDevice noUuid = StandInPrinter.device("00:11:22:33:44:02", "BTP-NO-UUID");
        // With no UUIDs this device is left out, as the count of 1 shows; the headset is left out
        // too.
        shadowOf(noUuid).setUuids(null);
        StandInPrinter.bond(MAC, "BTP-01", headset, noUuid);
        // Debug mode makes each row show the name and address on two lines.
        printer.setDebugService(true);
        ListView paired = (ListView) showList(1);
        assertEquals(1, paired.getCount());
        assertEquals("BTP-01\n" + MAC, paired.getItemAtPosition(0));

        // A tap closes the dialog, saves the address and starts connecting.
        paired.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(MAC, savedAddress());
        StandInPrinter.nextSocket();
        waitForState(BluetoothPrinter.STATE_CONNECTED);
    }

    @Test
    public void noPairedDeviceRowConnectsNothing() {
        // An enabled adapter with nothing bonded gives only the placeholder row.
        shadowOf(adapter).setEnabled(true);
        ListView paired = (ListView) showList(1);
        assertEquals("No paired devices found", paired.getItemAtPosition(0));
        // Tapping the placeholder closes the dialog but saves and connects nothing.
        paired.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals("", savedAddress());
        assertEquals(BluetoothPrinter.STATE_LISTEN, printer.getState());
    }

    @Test
    public void scanListsFoundPrintersAndATapConnects() throws Exception {
        BluetoothDevice bonded = StandInPrinter.bond(MAC, "BTP-01");
        View scan = showList(5);
        // Starting a scan begins discovery, hides the scan button and shows the views at 2 and 4.
        scan.performClick();
        assertTrue(adapter.isDiscovering());
        assertEquals(View.GONE, scan.getVisibility());
        assertEquals(View.VISIBLE, view(2).getVisibility());
        assertEquals(View.VISIBLE, view(4).getVisibility());

        BluetoothDevice found = StandInPrinter.device(NEW_MAC, "BTP-NEW");
        // A repeat, a bonded printer and a non-printer name are also sent; only the first find
        // adds a row.
        broadcast(BluetoothDevice.ACTION_FOUND, found);
        broadcast(BluetoothDevice.ACTION_FOUND, found);
        broadcast(BluetoothDevice.ACTION_FOUND, bonded);
        broadcast(BluetoothDevice.ACTION_FOUND, StandInPrinter.device("00:11:22:33:44:01", "Phone"));
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
        assertEquals(View.INVISIBLE, view(4).getVisibility());
        ListView foundList = (ListView) view(3);
        assertEquals(1, foundList.getCount());
        // The row holds the name alone, as it does with debug mode off.
        assertEquals("BTP-NEW", foundList.getItemAtPosition(0));

        foundList.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // A tap in the found list also sets skipAutoStop.
        assertTrue(printer.skipAutoStop);
        assertEquals(NEW_MAC, savedAddress());
        StandInPrinter.nextSocket();
        waitForState(BluetoothPrinter.STATE_CONNECTED);
    }

    @Test
    public void emptyScanSaysSoAndCancellingReleasesTheDialog() {
        shadowOf(adapter).setEnabled(true);
        showList(5).performClick();
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
        assertEquals("No devices found", ((ListView) view(3)).getItemAtPosition(0));

        // Discovery is restarted so that the cancel can be seen to stop it.
        adapter.startDiscovery();
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(adapter.isDiscovering());
        // Releasing clears bDialogShown and leaves no DiscoveryReceiver registered.
        assertFalse(BluetoothPrinter.bDialogShown);
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            assertFalse(wrapper.broadcastReceiver instanceof DiscoveryReceiver);
        }
    }
}
