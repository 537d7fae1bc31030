/*
 * Restarts discovery when the scan button is pressed, shows the other-devices label and spinner,
 * and hides the button, which stays hidden until showDialog builds a new one.
 */
package com.bluetooth.printer;

import android.view.View;

final class ScanButtonListener implements View.OnClickListener {
    final DeviceScanner owner;

    ScanButtonListener(DeviceScanner owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
		owner.activity.setProgressBarIndeterminateVisibility(true);
		owner.otherDevicesLabel.setVisibility(View.VISIBLE);
		if (owner.bluetoothAdapter.isDiscovering()) {
			owner.bluetoothAdapter.cancelDiscovery();
		}
		owner.bluetoothAdapter.startDiscovery();
		v.setVisibility(View.GONE);
		owner.progressBar.setVisibility(View.VISIBLE);
	}
}
