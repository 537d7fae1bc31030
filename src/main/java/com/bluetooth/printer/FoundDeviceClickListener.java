/*
 * Handles a tap on a discovered device: stops discovery, sets skipAutoStop and connects to the
 * address at the tapped position in foundAddresses, then closes the dialog. An out-of-range
 * position is logged and the dialog still closes.
 */
package com.bluetooth.printer;

import android.view.View;
import android.widget.AdapterView;

final class FoundDeviceClickListener implements AdapterView.OnItemClickListener {
    final DeviceScanner owner;

    FoundDeviceClickListener(DeviceScanner owner) {
        this.owner = owner;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
		DebugLog.logTrace();
		owner.bluetoothAdapter.cancelDiscovery();
		try {
			String address = owner.foundAddresses.get(position);
			BluetoothPrinter.INSTANCE.skipAutoStop = true;
			BluetoothPrinter.INSTANCE.connectToPrinterUsingMacAddress(address);
		} catch (IndexOutOfBoundsException e) {
			DebugLog.logException(e);
		}
		BluetoothPrinter.onDialogClosed();
		owner.dialog.cancel();
	}
}
