/*
 * Wires the driver into an Activity. The handler logs every driver message and prints a receipt
 * whenever the state becomes connected. onCreate starts the service and opens the device list when
 * Bluetooth is usable but no printer is saved. The Activity's lifecycle callbacks and activity
 * results are passed on to the driver, so it can follow the Activity's life.
 */
package com.bluetooth.printer.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import com.bluetooth.printer.BluetoothPrinter;

/**
 * The example: an Activity that uses the driver as an app does. It prints every message that the
 * driver sends, lets the user pick a printer when none is saved, and prints once connected.
 */
public class ExampleActivity extends Activity {
    private final BluetoothPrinter printer = BluetoothPrinter.INSTANCE;

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case BluetoothPrinter.MESSAGE_STATE_CHANGE:
                    System.out.println("state: " + msg.arg1);
                    // Runs on every connect, so a reconnect after resume prints the receipt again.
                    if (msg.arg1 == BluetoothPrinter.STATE_CONNECTED) printReceipt();
                    break;
                case BluetoothPrinter.MESSAGE_DEVICE_NAME:
                    System.out.println("printer: " + msg.getData().getString(BluetoothPrinter.DEVICE_NAME));
                    break;
                case BluetoothPrinter.MESSAGE_STATUS:
                    System.out.println("status: " + msg.getData().getString(BluetoothPrinter.STATUS_TEXT));
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        printer.initService(this, handler);
        // With Bluetooth off the driver asks to turn it on, and shows the list itself afterwards.
        boolean saved = !PreferenceManager.getDefaultSharedPreferences(this).getString("mBtpDevice", "").isEmpty();
        // Status 0 is the Bluetooth-off case, which the driver handles itself after asking. With a
        // saved printer, the driver connects without the list.
        if (printer.getPrinterStatus() != 0 && !saved) printer.showDeviceList(this);
    }

    private void printReceipt() {
        printer.printTextLine("Bluetooth printer example");
        printer.printUnicodeText("ಕನ್ನಡ नमस्ते");
        printer.printLineFeed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passed on so the answer to the driver's request to enable Bluetooth reaches it.
        printer.onActivityResult(requestCode, resultCode, data, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The driver hears of a resume after the Activity is back up, and of a pause or destroy
        // before it goes down.
        printer.onActivityResume();
    }

    @Override
    protected void onPause() {
        printer.onActivityPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        printer.onActivityDestroy();
        super.onDestroy();
    }
}
