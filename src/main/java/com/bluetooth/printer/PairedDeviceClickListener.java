/*
 * Handles a tap on a paired row: cancels discovery, connects to the address at that position in
 * pairedAddresses and closes the dialog. Out-of-range positions, such as the placeholder row, are
 * ignored silently, and skipAutoStop is left untouched.
 */
package com.bluetooth.printer;

import android.view.View;
import android.widget.AdapterView;

final class PairedDeviceClickListener implements AdapterView.OnItemClickListener {
    final DeviceScanner owner;

    PairedDeviceClickListener(DeviceScanner owner) {
        this.owner = owner;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
		DebugLog.logTrace();
		owner.bluetoothAdapter.cancelDiscovery();
		try {
			String address = owner.pairedAddresses.get(position);
			BluetoothPrinter.INSTANCE.connectToPrinterUsingMacAddress(address);
		} catch (IndexOutOfBoundsException e) {
		}
		BluetoothPrinter.onDialogClosed();
		owner.dialog.cancel();
	}
}
