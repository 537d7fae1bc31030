/*
 * Links the device dialog's cancel to its DeviceScanner; it keeps no state beyond that owner.
 */
package com.bluetooth.printer;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener {
    final DeviceScanner owner;

    DialogCancelListener(DeviceScanner owner) {
        this.owner = owner;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Stops discovery and unregisters the receiver that showDialog registered.
        owner.release();
    }
}
