/*
 * A static flag gates every log call, so with debug mode off nothing reaches android.util.Log;
 * bytesToHex works whatever the flag.
 */
package com.bluetooth.printer;

import android.util.Log;

/**
 * The driver's log. Messages go to android.util.Log only while debug mode is on.
 */
final class DebugLog {
    private static final String TAG = "BluetoothPrinter";
    private static boolean debugMode = false;

    private DebugLog() {
    }

    static boolean isDebugMode() {
        return debugMode;
    }

    static void setDebugMode(boolean isDebug) {
        debugMode = isDebug;
    }

    /**
     * Logs the name of the method that called it.
     */
    static void logTrace() {
        if (debugMode) {
            // [0] getStackTrace, [1] logTrace, [2] the method that called logTrace
            StackTraceElement caller = Thread.currentThread().getStackTrace()[2];
            Log.d(TAG, caller.getClassName() + "." + caller.getMethodName());
        }
    }

    static void logTrace(String text) {
        if (debugMode) Log.d(TAG, text);
    }

    static void logException(String text, Throwable e) {
        // Both logException forms pass the throwable, so its stack trace is logged too.
        if (debugMode) Log.e(TAG, text, e);
    }

    static void logException(Throwable e) {
        if (debugMode) Log.e(TAG, e.toString(), e);
    }

    /**
     * @return the bytes as upper-case hexadecimal, two digits each
     */
    static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // b & 0xFF keeps a negative byte from sign-extending, so byte -1 prints FF; an empty
            // array gives an empty string.
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }
}
