/*
 * Handles discovery broadcasts for a DeviceScanner. A found device that is not bonded, has a
 * printer name and has not been seen before gets a row in foundAdapter and its address in
 * foundAddresses. When discovery finishes it hides both progress indicators and adds a placeholder
 * if nothing was found. Bond-state changes are only logged.
 */
package com.bluetooth.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

final class DiscoveryReceiver extends BroadcastReceiver {
    final DeviceScanner owner;

    DiscoveryReceiver(DeviceScanner owner) {
        this.owner = owner;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        DebugLog.logTrace("action : " + action);
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Bonded printers are already in the paired list; a printer found twice is listed once.
            if (device.getBondState() != BluetoothDevice.BOND_BONDED
                    && BluetoothPrinter.isPrinterName(device.getName())
                    && !owner.foundAddresses.contains(device.getAddress())) {
                // Same rows as the paired list, so the address index matches the adapter row.
                if (DebugLog.isDebugMode()) {
                    owner.foundAdapter.add(device.getName() + "\n" + device.getAddress());
                } else {
                    owner.foundAdapter.add(device.getName());
                }
                // Added after the row, so both lists grow together and row i maps to address i.
                owner.foundAddresses.add(device.getAddress());
            }
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            owner.progressBar.setVisibility(View.INVISIBLE);
            // Hides the activity's indeterminate progress too, not just the dialog's bar.
            owner.activity.setProgressBarIndeterminateVisibility(false);
            // Like the paired list's placeholder, this row has no address.
            if (owner.foundAdapter.getCount() == 0) {
                owner.foundAdapter.add("No devices found");
            }
        } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            DebugLog.logTrace("bond state : " + device.getAddress() + " "
                    + intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE));
        }
    }
}
