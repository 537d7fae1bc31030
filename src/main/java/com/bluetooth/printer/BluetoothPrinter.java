package com.bluetooth.printer;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.text.TextPaint;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * The <code>BluetoothPrinter</code> manages the Bluetooth connection to a thermal printer: enabling the adapter,
 * connecting to a paired device, keeping track of the connection state in a synchronized manner and sending the
 * printer control codes, text and image data.
 * */

public enum BluetoothPrinter {

	/**
	 * Single instance, so all connection and printer state is shared by every user of INSTANCE.
	 */
	INSTANCE;

	// Service
	static final String NAME = "ACME-BTP"; // name of the service
	// Message types sent from the BluetoothService Handler
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_STATUS = 5;
	// Key names received from the BluetoothService Handler
	public static final String DEVICE_NAME = "device_name";
	public static final String STATUS_TEXT = "status_text";
	// Constants that indicate the current connection state
	public static final int STATE_NONE = 0; // we're doing nothing
	public static final int STATE_LISTEN = 1; // now listening for incoming connections
	public static final int STATE_CONNECTING = 2; // now initiating an outgoing connection
	public static final int STATE_CONNECTED = 3; // now connected to a remote device
	// Intent request codes
	private static final int REQUEST_ENABLE_BT = 2;
	// UUID of the printer connection
	final static UUID BTP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	// Printer Status
	private static final int BTP_NONE = 0;
	private static final int BTP_BT_ON = 1;
	static boolean bDialogShown = false;
	// Printer Commands
	private static byte[] BTPC_PRINT_LINE_FEED = { 0x0A };
	private static byte[] BTPC_PRINT_LOGO = { 0x1B, 0x2F, 0x00 };
	private static byte[] BTPC_PRINT_LINE_FEED_LOGO = { 0x0A, 0x1B, 0x2F };
	private static byte[] BTPC_SET_FONT_SIZE_NORMAL = { 0x1B, 0x21, 0x00 };
	private static byte[] BTPC_SET_FONT_SIZE_DOUBLE_HEIGHT = { 0x1B, 0x21, 0x0F };
	private static byte[] BTPC_SET_FONT_SIZE_DOUBLE_WIDTH = { 0x1B, 0x21, (byte) 0xF0 };
	private static byte[] BTPC_SET_FONT_SIZE_DOUBLE_W_H = { 0x1B, 0x21, (byte) 0xFF };
	private static byte[] BTPC_SET_FONT_STYLE_REGULAR = { 0x1B, 0x74, 0x00 };
	private static byte[] BTPC_SET_FONT_STYLE_BOLD = { 0x1B, 0x74, 0x01 };
	private static byte[] BTPC_SET_FONT_KANNADA = { 0x1B, 0x74, 0x0A };
	private static byte[] BTPC_DISABLE_AUTO_SWITCHOFF = { 0x1B, 0x41 };
	private static byte[] BTPC_SET_ALIGNMENT_LEFT = { 0x1B, 0x10, 0x00 };
	private static byte[] BTPC_SET_ALIGNMENT_CENTER = { 0x1B, 0x10, 0x01 };
	private static int FONT_SIZE = 16;
	// Android objects
	BluetoothAdapter bluetoothAdapter = null;
	private Handler mHandler = null;
	AcceptThread acceptThread;
	ConnectThread connectThread;
	private ConnectedThread connectedThread;
	int connectionState;
	private Context mContext = null;
	private SharedPreferences preferences;
	// Printer Settings
	private String savedDeviceAddress = "";
	/**
	 * BTP_NONE before initialization and while waiting for Bluetooth to be enabled; BTP_BT_ON
	 * afterwards.
	 */
	private int printerStatus = BTP_NONE;
	private String statusText;
	// Utility Classes
	private DeviceScanner dialogHelper = DeviceScanner.INSTANCE;
	// Printing Text Format
	private TextPaint textPaint;
	// Printing Image Buffers
	byte[] blankLine = new byte[4];
	/**
	 * Four command bytes plus one 48-byte image row. blankLine is the four-byte form sent for an
	 * all-zero row.
	 */
	byte[] lineBuffer = new byte[4 + 48];
	boolean skipAutoStop = false;
	private boolean awaitingEnableResult = false;
	ArrayBlockingQueue<byte[]> pendingData = new ArrayBlockingQueue<byte[]>(1);

	/**
	 * Class constructor 
	 */
	private BluetoothPrinter() {
		resetFields();
	}

	/**
	 * Resets all members to their initial values
	 */
	private void resetFields() {
		DebugLog.logTrace("initClassMembers");
		bluetoothAdapter = null;
		mHandler = null;
		acceptThread = null;
		connectThread = null;
		connectedThread = null;
		connectionState = STATE_NONE;
		mContext = null;
		preferences = null;
		savedDeviceAddress = "";
		printerStatus = BTP_NONE;
		statusText = "";
		bDialogShown = false;
		skipAutoStop = false;
		// The prefixes are restored on every reset. printImage writes only from index 4 on.
		blankLine[0] = 0X1B;
		blankLine[1] = 0X31;
		blankLine[2] = 0X0;
		blankLine[3] = 0X0;
		lineBuffer[0] = 0X1B;
		lineBuffer[1] = 0X31;
		lineBuffer[2] = 0X30;
		lineBuffer[3] = 0X0;
	}

	/**
	 * Start the ConnectThread to initiate a connection to a remote device.
	 * 
	 * @param device
	 *          The BluetoothDevice to connect
	 */
	private synchronized void connectToDevice(BluetoothDevice device) {
		DebugLog.logTrace("connect to: 1 " + device);
		// cancel current connections
		if (connectionState == STATE_CONNECTING)
			if (connectThread != null) {
				connectThread.cancel();
				connectThread = null;
			}
		DebugLog.logTrace("connect to: 2 " + device);
		if (connectedThread != null) {
			connectedThread.cancel();
			connectedThread = null;
		}
		DebugLog.logTrace("connect to: 3 " + device);
		connectThread = new ConnectThread(this, device);
		DebugLog.logTrace("connect to: 4 " + device);
		connectThread.start();
		DebugLog.logTrace("connect to: 5 " + device);
		setState(STATE_CONNECTING);
	}

	/**
	 * Start the ConnectedThread to begin managing a Bluetooth connection
	 * 
	 * @param socket
	 *          The BluetoothSocket on which the connection was made
	 * @param device
	 *          The BluetoothDevice that has been connected
	 */
	final synchronized void onConnected(BluetoothSocket socket, BluetoothDevice device) {
		DebugLog.logTrace("bluetooth connection established to : " + device.getAddress());
		// cancel current connections
		if (connectThread != null) {
			connectThread.cancel();
			connectThread = null;
		}
		// cancel current connections
		if (connectedThread != null) {
			connectedThread.cancel();
			connectedThread = null;
		}
		// canceling the accept thread because we only want to connect to one device
		if (acceptThread != null) {
			acceptThread.cancel();
			acceptThread = null;
		}
		// connectedThread is set before setState(STATE_CONNECTED) inside the same lock. write()
		// reads both under that lock, so it sees CONNECTED only after the new thread is in place.
		connectedThread = new ConnectedThread(this, socket);
		connectedThread.start();
		// Send the name of the connected device to the handler
		if (mHandler != null) {
			Message msg = mHandler.obtainMessage(MESSAGE_DEVICE_NAME);
			Bundle bundle = new Bundle();
			bundle.putString(DEVICE_NAME, device.getName());
			msg.setData(bundle);
			mHandler.sendMessage(msg);
		}
		setState(STATE_CONNECTED);
	}

	/**
	 * Sets the status of the service. This is sent to the handler as a MESSAGE_STATUS message
	 * 
	 * @param text
	 *          Status of the service
	 */
	private void setStatusText(String text) {
		// statusText is stored even with no handler, so getPrinterStatusMessage still reports the
		// last status.
		statusText = text;
		if (mHandler != null) {
			Message msg = mHandler.obtainMessage(MESSAGE_STATUS);
			Bundle bundle = new Bundle();
			bundle.putString(STATUS_TEXT, text);
			msg.setData(bundle);
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Stop the Printer if it is already connected or if it is trying to connect
	 */
	final void stopIfActive() {
		// Only connecting or connected sessions are stopped. In LISTEN the accept thread keeps
		// running, and nothing is stopped before Bluetooth is on.
		if (printerStatus == BTP_BT_ON) {
			if ((getState() == STATE_CONNECTED) || (getState() == STATE_CONNECTING)) {
				// Stop Active Managers
				stop();
			}
		}
	}

	/**
	 * checks if the bluetooth device name begins with "BTP"
	 * 
	 * @param deviceName
	 *          name of printer to be checked
	 * @return boolean to indicate whether it is a BT Printer Device
	 */
	static boolean isPrinterName(String deviceName) {
		// Case-insensitive prefix test. A null name, which getName() can return, counts as not a
		// printer.
		if (deviceName != null) {
			deviceName = deviceName.toUpperCase(Locale.getDefault());
			return deviceName.startsWith("BTP");
		}
		return false;
	}

	/**
	 * Connects to the saved Bluetooth device, if there is one and Bluetooth is on
	 */
	private void connectSavedDevice() {
		if (printerStatus == BTP_BT_ON) {
			// An empty address means no printer has been saved.
			if (savedDeviceAddress.length() > 0) {
				DebugLog.logTrace("Saved Bluetooth Device : " + savedDeviceAddress);
				connectToDevice(bluetoothAdapter.getRemoteDevice(savedDeviceAddress));
			}
			else {
				DebugLog.logTrace("No Saved Bluetooth Device");
			}
		}
	}

	/**
	 * Called when a connection attempt has failed
	 */
	final void connectionFailed() {
		DebugLog.logTrace("Bluetooth connection failed");
		// A failure falls back to LISTEN, not NONE. onActivityResume therefore does not retry the
		// saved device, and a new connect call is needed.
		setState(STATE_LISTEN);
		setStatusText("Unable to connect device");
	}

	/**
	 * Called when the device list dialog is no longer shown
	 */
	static void onDialogClosed() {
		bDialogShown = false;
	}

	/**
	 * Forgets the finished ConnectThread
	 */
	final void clearConnectThread() {
		connectThread = null;
	}

	/**
	 * Sets the current connection state.
	 */
	final synchronized void setState(int state) {
		DebugLog.logTrace("conn state" + connectionState + " -> " + state);
		connectionState = state;
		// Give the new state to the Handler so the UI Activity can update
		if (mHandler != null) {
			// arg1 carries the new state; arg2 is unused and set to -1.
			mHandler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
		}
	}

	/**
	 * Start the service. Specifically start AcceptThread to begin a session in listening (server) mode. Called by the
	 * Activity onResume()
	 */
	final synchronized void start() {
		DebugLog.logTrace();
		// Cancel any thread attempting to make a connection
		if (connectThread != null) {
			connectThread.cancel();
			connectThread = null;
		}
		// Cancel any thread currently running a connection
		if (connectedThread != null) {
			connectedThread.cancel();
			connectedThread = null;
		}
		// Start the thread to listen on a BluetoothServerSocket
		if (acceptThread == null) {
			acceptThread = new AcceptThread(this);
			acceptThread.start();
		}
		setState(STATE_LISTEN);
	}

	/**
	 * Stop all threads
	 */
	private synchronized void stop() {
		DebugLog.logTrace("stop");
		if (connectThread != null) {
			connectThread.cancel();
			connectThread = null;
		}
		if (connectedThread != null) {
			connectedThread.cancel();
			connectedThread = null;
		}
		if (acceptThread != null) {
			acceptThread.cancel();
			acceptThread = null;
		}
		// STATE_NONE is the state onActivityResume looks for before it restarts listening and
		// reconnects.
		setState(STATE_NONE);
	}

	/**
	 * Write to the ConnectedThread in an unsynchronized manner
	 * 
	 * @param out
	 *          The bytes to write
	 * @see ConnectedThread#write(byte[])
	 */
	private void write(byte[] out) {
		// Create temporary object
		ConnectedThread r;
		// Synchronize a copy of the ConnectedThread
		synchronized (this) {
			// Only the reference is read under the lock. The socket write below runs outside it,
			// so a slow write does not hold up setState or stop. When not connected the bytes are
			// dropped silently, which also covers a state change after the caller's own check.
			if (connectionState != STATE_CONNECTED) return;
			r = connectedThread;
		}
		// Perform the write unsynchronized
		r.write(out);
	}

	/**
	 * The Method displays about version and copyright of the service provider.
	 * 
	 * @return string about version and copyright
	 * */
	public final String aboutDriver() {
		DebugLog.logTrace();
		// The version string is printed only when connected, but it is returned either way.
		if (getState() == STATE_CONNECTED) printTextLine("V 0.9 - Acme Printing Co.");
		return "V 0.9 - Acme Printing Co.";
	}

	/**
	 * Clears the mac address of paired bluetooth device that was stored in Android Preferences
	 * */
	public final void clearPreferredPrinter() {
		DebugLog.logTrace();
		savedDeviceAddress = "";
		// preferences is null before initService and after closeService, so this line throws in
		// those states.
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("mBtpDevice", savedDeviceAddress);
		editor.commit();
	}

	/**
	 * Close the Bluetooth connections
	 * */
	public final void closeService() {
		DebugLog.logTrace();
		// stop() runs only if Bluetooth was on. resetFields then clears the handler, context and
		// preferences, so initService is needed before further use.
		if (printerStatus > BTP_NONE) {
			stop();
		}
		if (bDialogShown) {
			dialogHelper.release();
		}
		resetFields();
	}

	/**
	 * connects to a Bluetooth device that has a mac addess like XX:XX:XX:XX:XX:XX
	 * 
	 * @param macString
	 *          Mac Address of the Bluetooth device
	 * */
	public final void connectToPrinterUsingMacAddress(String macString) {
		// The address is saved even while Bluetooth is off. connectSavedDevice then does nothing
		// until printerStatus is BTP_BT_ON. A malformed address makes getRemoteDevice throw
		// IllegalArgumentException.
		savedDeviceAddress = macString;
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("mBtpDevice", savedDeviceAddress);
		editor.commit();
		connectSavedDevice();
	}

	/**
	 * The Method disables the auto switch-off feature of the printer
	 * 
	 * @return returns true is successful, false otherwise
	 * */
	public final boolean disableAutoSwitchOff() {
		DebugLog.logTrace();
		if (getState() != STATE_CONNECTED) {
			setStatusText("Not connected to any bluetooth printer");
			return false;
		}
		write(BluetoothPrinter.BTPC_DISABLE_AUTO_SWITCHOFF);
		setStatusText("Disabled Autoswitch off");
		return true;
	}

	/**
	 * @return The driver version (text or number or both).
	 * */
	public final String getDriverVersion() {
		DebugLog.logTrace();
		return "V 0.9";
	}

	/**
	 * @return The printer firmware version
	 * */
	public final String getPrinterFirmwareVersion() {
		DebugLog.logTrace();
		return "---";
	}

	/**
	 * @return The printer ready or not ready and about relevant its operating Condition.
	 * */
	public final int getPrinterStatus() {
		DebugLog.logTrace();
		return printerStatus;
	}

	/**
	 * @return Detailed status messages of Bt Printer
	 * */
	public final String getPrinterStatusMessage() {
		DebugLog.logTrace();
		return statusText;
	}

	/**
	 * Return the current connection state.
	 */
	public final synchronized int getState() {
		DebugLog.logTrace();
		return connectionState;
	}

	/**
	 * The Method initializes the printer service and lets the printer be intialized once
	 * 
	 * @param context
	 *          contains the reference to the activity of android to create the initService object without handler
	 * */
	public final boolean initService(Context context) {
		try {
			DebugLog.logTrace();
			// A second call returns true without touching the context, adapter or TextPaint.
			// closeService resets printerStatus, so the next call initializes again.
			if (printerStatus != BTP_NONE) {
				setStatusText("Bluetooth Printer is already initialized - " + printerStatus);
				return true;
			}

			if (context == null) {
				throw new IllegalArgumentException("Context cannot be Null");
			}

			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (bluetoothAdapter == null) {
				throw new BluetoothNotSupportedException();
			}
			mContext = context;
			printerStatus = BTP_NONE;
			preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
			savedDeviceAddress = preferences.getString("mBtpDevice", "");
			connectionState = STATE_NONE;
			dialogHelper.setContext(mContext);
			setStatusText("Bluetooth Printer is initialized OK");
			// printerStatus stays BTP_NONE until the user accepts the request. onActivityResult
			// then sets BTP_BT_ON.
			if (!bluetoothAdapter.isEnabled()) {
				// Set before the enable request is launched, so the pause and resume caused by the
				// system dialog neither stop nor restart the service. On this path the context
				// must be an Activity, or the cast throws ClassCastException.
				awaitingEnableResult = true;
				Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				((Activity) context).startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
			}
			else {
				printerStatus = BTP_BT_ON;
				start();
				// reconnect saved device
				connectSavedDevice();
			}
			textPaint = new TextPaint();
			textPaint.setColor(Color.BLACK);
			textPaint.setTextSize(FONT_SIZE);
			return true;
		} catch (Throwable thrown) {
			// Any throwable, checked or not, is rethrown unchanged rather than wrapped.
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Rethrows any throwable without declaring it
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is erased at run time, so the original throwable itself is thrown. The return
		// type only lets callers write "throw sneakyThrow(...)".
		throw (T) thrown;
	}

	/**
	 * The Method initializes the printer service for setting up the handler for sending the information of
	 * ConnectionState,DeviceName and status message to the activity
	 * 
	 * @param activity
	 *          contains the reference to the activity of android and the second argument handler to initialize the class
	 *          object.
	 * */
	public final boolean initService(Context activity, Handler handler) {
		DebugLog.logTrace();
		if (null == handler) throw new IllegalArgumentException("Handler cannot be Null");
		// The handler is set before initialization so the "initialized" status message reaches it.
		// It replaces any earlier handler, even when the service is already initialized.
		mHandler = handler;
		return initService(activity);
	}

	/**
	 * onDestroy
	 */
	public final void onActivityDestroy() {
		DebugLog.logTrace();
		closeService();
	}

	/**
	 * onPause
	 */
	public final void onActivityPause() {
		DebugLog.logTrace();
		if (!skipAutoStop && !awaitingEnableResult) stopIfActive();
	}

	/**
	 * onResume
	 */
	public final void onActivityResume() {
		DebugLog.logTrace();
		DebugLog.logTrace("mPrinterStatus : " + printerStatus + "; state : " + getState());
		// Restarts only when Bluetooth is on and the state is NONE, as after stopIfActive.
		// Sessions in LISTEN, CONNECTING or CONNECTED are left alone.
		if (!skipAutoStop && !awaitingEnableResult) {
			if ((printerStatus > BTP_NONE)) {
				if (getState() == STATE_NONE) {
					start();
					// reconnect saved device
					connectSavedDevice();
				}
			}
		}
		// Android delivers onActivityResult before onResume, so the flag is cleared only after the
		// result has been handled. The pause and resume around the enable dialog are skipped;
		// later ones act normally.
		if (awaitingEnableResult) {
			awaitingEnableResult = false;
		}
	}

	/**
	 * Handles the result of the request to enable Bluetooth: connects to the saved device or shows the device list
	 * 
	 * @param activity
	 *          contains reference to the activity of android to show the device list
	 * */
	public final void onActivityResult(int requestCode, int resultCode, Intent data, Activity activity) {
		DebugLog.logTrace();
		switch (requestCode) {
			case REQUEST_ENABLE_BT:
				// Only REQUEST_ENABLE_BT is handled and other request codes are ignored, so the
				// activity can forward all of its results here.
				if (resultCode == Activity.RESULT_OK) {
					printerStatus = BTP_BT_ON;
					if (savedDeviceAddress.length() > 0) {
						connectSavedDevice();
					}
					else {
						showDeviceList(activity);
					}
				}
				else {
					setStatusText("Bluetooth not enabled");
				}
				break;
		}
	}

	/**
	 * 
	 * The Method prints the text without using any font.ie using only ascii values
	 * 
	 * @param text
	 *          String contains the text to made to be printed
	 * @return returns true is successful, false otherwise
	 * */
	public final boolean printAsciiText(String text) {
		DebugLog.logTrace();
		byte[] send;
		if (getState() != STATE_CONNECTED) {
			setStatusText("Not connected to any bluetooth printer");
			return false;
		}
		if (text == null || text.length() == 0) {
			setStatusText("No text to print");
			return false;
		}
		// Same 100-character chunking as printText, but each chunk is encoded as CP1252.
		int chunk = 100, i, j = text.length() / chunk;
		for (i = 0; i < j; i++) {
			String temp = text.substring(i * chunk, (i + 1) * chunk);
			try {
				send = temp.getBytes("CP1252");
			} catch (UnsupportedEncodingException e) {
				DebugLog.logException(e);
				setStatusText("Code page not supported");
				return false;
			}
			write(send);
		}
		if (text.length() % chunk != 0) {
			String temp = text.substring(j * chunk);
			try {
				send = temp.getBytes("CP1252");
			} catch (UnsupportedEncodingException e) {
				DebugLog.logException(e);
				setStatusText("Code page not supported");
				return false;
			}
			write(send);
		}
		setStatusText("Print Text - OK");
		return true;
	}

	/**
	 * The Method prints the text line without using any font.ie using only ascii values
	 * 
	 * @param text
	 *          String contains the text to made to be printed
	 * @return returns true is successful, false otherwise
	 * */
	public final boolean printAsciiTextLine(String text) {
		DebugLog.logTrace();
		byte[] send;
		if (getState() != STATE_CONNECTED) {
			setStatusText("Not connected to any bluetooth printer");
			return false;
		}
		if (text == null || text.length() == 0) {
			setStatusText("No text to print");
			return false;
		}
		int chunk = 100, i, j = text.length() / chunk;
		for (i = 0; i < j; i++) {
			String temp = text.substring(i * chunk, (i + 1) * chunk);
			try {
				send = temp.getBytes("CP1252");
			} catch (UnsupportedEncodingException e) {
				DebugLog.logException(e);
				setStatusText("Code page not supported");
				return false;
			}
			write(send);
		}
		if (text.length() % chunk != 0) {
			String temp = text.substring(j * chunk);
			try {
				send = temp.getBytes("CP1252");
			} catch (UnsupportedEncodingException e) {
				DebugLog.logException(e);
				setStatusText("Code page not supported");
				return false;
			}
			write(send);
		}
		write(BTPC_PRINT_LINE_FEED);
		setStatusText("Print Text - OK");
		return true;
	}

	/**
	 * Print image using byte array
	 * 
	 * @param array
	 *          image data, 48 bytes per printed line
	 * */
	public final boolean printImage(byte[] array) {
		byte[] send;
		// Example: 100 bytes give 2 full rows and a third row of 4 bytes padded with 44 zeros. A
		// null array throws. There is no connection check: without a connection every write is
		// dropped, yet true is still returned.
		int nChunks = array.length / 48;
		for (int indexChunk = 0; indexChunk < nChunks; ++indexChunk) {
			// Rows are copied from index 4 on, so the four command bytes set in resetFields stay
			// in place. lineBuffer is 52 bytes, the prefix plus one 48-byte row.
			System.arraycopy(array, (indexChunk * 48), lineBuffer, 4, 48);
			try {
				// The 8 ms pause per row puts a floor on print time: 200 rows take at least 1.6 s.
				Thread.sleep(8);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// blank lines are sent as a short command
			boolean empty = true;
			for (int jj = 4; jj < lineBuffer.length; jj++)
				if (lineBuffer[jj] != 0) {
					empty = false;
					break;
				}
			// An all-zero row is sent as the 4-byte blankLine instead of the 52-byte line.
			if (empty) {
				send = blankLine;
			}
			else {
				send = lineBuffer;
			}
			write(send);
		}
		if (array.length % 48 != 0) {
			// The buffer still holds the previous row, so its data part is zeroed before the
			// partial copy. This last row is always sent in full, even when it is blank.
			Arrays.fill(lineBuffer, 4, lineBuffer.length, (byte) 0);
			System.arraycopy(array, (nChunks * 48), lineBuffer, 4, array.length % 48);
			write(lineBuffer);
		}
		return true;
	}

	/**
	 * line feed
	 * */
	public final boolean printLineFeed() {
		DebugLog.logTrace();
		if (getState() != STATE_CONNECTED) {
			setStatusText("Not connected to any bluetooth printer");
			return false;
		}
		write(BTPC_PRINT_LINE_FEED);
		setStatusText("Print Line feed - OK");
		return true;
	}

	/**
	 * prints the logo image stored in the printer
	 * */
	public final boolean printLogo() {
		DebugLog.logTrace();
		if (getState() != STATE_CONNECTED) {
			setStatusText("Not connected to any bluetooth printer");
			return false;
		}
		write(BTPC_PRINT_LOGO);
		setStatusText("Print Logo - OK");
		return true;
	}

	/**
	 * The Method prints the text using the platform default encoding.
	 * 
	 * @param text
	 *          String contains the text to made to be printed
	 * @return returns true is successful, false otherwise
	 * */
	public final boolean printText(String text) {
		DebugLog.logTrace();
		boolean res = false;
		if (getState() != STATE_CONNECTED) {
			setStatusText("Not connected to any bluetooth printer");
			res = false;
		}
		else {
			if (text == null || text.length() == 0) {
				setStatusText("No text to print");
				res = false;
			}
			else {
				// String.getBytes() uses the platform default charset, so the printer receives
				// that charset's bytes, not CP1252. Example: 250 characters go out as two
				// 100-character chunks and one of 50.
				int chunk = 100, i, j = text.length() / chunk;
				for (i = 0; i < j; i++)
					write(text.substring(i * chunk, (i + 1) * chunk).getBytes());
				if (text.length() % chunk != 0) write(text.substring(j * chunk).getBytes());
				setStatusText("Print Text - OK");
				res = true;
			}
		}
		return res;
	}

	/**
	 * The Method prints the text using the platform default encoding, followed by a line feed.
	 * 
	 * @param text
	 *          String contains the text to made to be printed
	 * @return returns true is successful, false otherwise
	 * */
	public final boolean printTextLine(String text) {
		DebugLog.logTrace();
		boolean res = false;
		if (getState() != STATE_CONNECTED) {
			setStatusText("Not connected to any bluetooth printer");
			res = false;
		}
		else {
			if (text == null || text.length() == 0) {
				setStatusText("No text to print");
				res = false;
			}
			else {
				int chunk = 100, i, j = text.length() / chunk;
				for (i = 0; i < j; i++)
					write(text.substring(i * chunk, (i + 1) * chunk).getBytes());
				if (text.length() % chunk != 0) write(text.substring(j * chunk).getBytes());
				write(BTPC_PRINT_LINE_FEED);
				setStatusText("Print Text - OK");
				res = true;
			}
		}
		return res;
	}

	/**
	 * The Method prints the text as an image using the default alignment and text format.
	 * 
	 * @param text
	 *          String contains the text to made to be printed
	 * @return returns true is successful, false otherwise
	 * */
	public final boolean printUnicodeText(String text) {
		// Uses the TextPaint created in initService, black at size FONT_SIZE. Before the first
		// initService it is null.
		return printUnicodeText(text, Layout.Alignment.ALIGN_NORMAL, textPaint);
	}

	/**
	 * The Method prints the text using picture.so can be used to print in any language including kannada
	 * 
	 * @param text
	 *          String contains the text to made to be printed
	 * @param textPaint
	 *          the format of the text to be printed using android textpaint format
	 * @param alignment
	 *          contains the text formatting for the printing using android text alignment format ie
	 *          android.text.Layout.Alignment.ALIGN_NORMAL
	 * @return returns true is successful, false otherwise
	 * */
	public final boolean printUnicodeText(String text, Layout.Alignment alignment, TextPaint textPaint) {
		DebugLog.logTrace();
		boolean res = false;
		if (text == null || text.length() == 0) {
			setStatusText("No text to print");
			res = false;
		}
		else {
			if (getState() != STATE_CONNECTED) {
				setStatusText("Not connected to any bluetooth printer");
				res = false;
			}
			else {
				// The text is rendered to a bitmap and sent through printImage. The bitmap is
				// recycled only after printImage has returned. Empty text is checked before the
				// connection, unlike in the other print methods.
				Bitmap image = NgxImageFactory.renderText(text, alignment, textPaint);
				byte[] imageArray = NgxImageFactory.bitmapToImageBytes(image);
				printImage(imageArray);
				image.recycle();
				res = true;
			}
		}
		return res;
	}

	/**
	 * The Method prints the text aligned as per the setting.ie left,center
	 * 
	 * @param align
	 *          The alignment codes are in BtpCommands class contained in enum style format.use the alignment as
	 *          BtpCommands.LEFT_ALIGN or BtpCommands.CENTER_ALIGN
	 * @return returns true is successful, false otherwise
	 * */
	public final boolean setAlignment(BtpCommands align) {
		boolean res = false;
		DebugLog.logTrace();
		if (getState() != STATE_CONNECTED) {
			setStatusText("Not connected to any bluetooth printer");
			res = false;
		}
		else {
			switch (align) {
				case LEFT_ALIGN:
					write(BTPC_SET_ALIGNMENT_LEFT);
					setStatusText("Set Alignment - OK");
					res = true;
					break;
				case CENTER_ALIGN:
					write(BTPC_SET_ALIGNMENT_CENTER);
					setStatusText("Set Alignment - OK");
					res = true;
					break;
				default:
					setStatusText("Unknown alignment command");
					res = false;
					break;
			}
		}
		return res;
	}

	/**
	 * The Method sets the auto switch-off time of the printer
	 * 
	 * @param time
	 *          the auto switch-off time sent to the printer
	 * @param enable
	 *          enables or disables the auto switch-off feature of the printer
	 * @return returns true is successful, false otherwise
	 * */
	public final boolean setAutoSwitchOffTime(int time, boolean enable) {
		DebugLog.logTrace();
		if (getState() != STATE_CONNECTED) {
			setStatusText("Not connected to any bluetooth printer");
			return false;
		}
		// The time goes out big-endian in four bytes, so 300 becomes 00 00 01 2C. The last byte is
		// 0x1B to enable and 0 to disable.
		byte[] command = { 0x1B, 0x40, (byte) (time >> 24), (byte) (time >> 16), (byte) (time >> 8), (byte) time,
				(byte) (enable ? 0x1B : 0) };
		DebugLog.logTrace(DebugLog.bytesToHex(command));
		write(command);
		setStatusText("Set Autoswitch off Time OK");
		return true;
	}

	/**
	 * used for enabling or disabling the driver status messages
	 * 
	 * @param isDebug
	 *          controls whether debug needs to be turned on
	 * */
	public final void setDebugService(boolean isDebug) {
		DebugLog.setDebugMode(isDebug);
		if (isDebug) {
			DebugLog.logTrace("Bluetooth Printer Service Debug - ON");
		}
		else {
			DebugLog.logTrace("Bluetooth Printer Service Debug - OFF");
		}
	}

	/**
	 * Set a handler that will receive status messages of the service
	 */
	public final void setHandler(Handler newHandler) {
		mHandler = newHandler;
	}

	/**
	 * The Method uses setLogo() command of the printer to set a logo. This is a low-level method.
	 * 
	 * @param logoWidth
	 *          Width of the image
	 * @param logoHeight
	 *          Height of the image
	 * @param imageArray
	 *          Logo image data in the form of byte array
	 * @return returns true is successful, false otherwise
	 * */
	public final boolean setLogo(int logoWidth, int logoHeight, byte[] imageArray) {
		DebugLog.logTrace();
		// Width and height must each be 8..248 and a multiple of 8 (248 is the largest multiple of
		// 8 below 256). A failing size returns false without setting a status message.
		if (logoWidth > 255 || logoWidth < 8 || logoWidth % 8 != 0 || logoHeight > 255 || logoHeight <= 0
				|| logoHeight % 8 != 0) {
			return false;
		}
		if (getState() != STATE_CONNECTED) {
			setStatusText("Not connected to any bluetooth printer");
			return false;
		}
		byte[] header = new byte[6];
		header[0] = 0x1B;
		header[1] = 0x2A;
		header[2] = (byte) (logoWidth & 255);
		// Height is sent halved, so 64 rows go out as 32. Each dimension has only one header byte.
		header[3] = (byte) ((logoHeight / 2) & 255);
		// The checksummed prefix is header[2..5]: width, half height and the two checksum slots,
		// which are still zero here and so add nothing to the sum. Example: a 64x32 logo gives the
		// prefix 40 10 00 00.
		int headerlength = 4;
		byte[] headerarray = new byte[headerlength];
		for (int i = 0; i < headerlength; i++) {
			headerarray[i] = header[i + 2];
		}
		byte[] imageArrayTemp = new byte[headerarray.length + imageArray.length];
		System.arraycopy(headerarray, 0, imageArrayTemp, 0, headerarray.length);
		System.arraycopy(imageArray, 0, imageArrayTemp, headerarray.length, imageArray.length);
		// 16-bit sum of the header and image bytes, low byte first
		byte[] imageChecksum = new byte[2];
		// The running total is a short, so each compound addition wraps it modulo 65536, and the
		// mask turns a negative short back into 0..65535. Example: if header and image together
		// are 300 bytes of 0xFF, the sum 76500 is kept as 10964 = 0x2AD4 and goes out as D4 then
		// 2A.
		short sum = 0;
		for (byte value : imageArrayTemp) {
			sum += value & 0xFF;
		}
		int checksum = 0xFFFF & sum;
		imageChecksum[0] = (byte) (checksum & 0xFF);
		imageChecksum[1] = (byte) ((checksum >> 8) & 0xFF);
		DebugLog.logTrace("Image Checksum : " + DebugLog.bytesToHex(imageChecksum));
		header[4] = imageChecksum[0];
		header[5] = imageChecksum[1];
		// Header and image are two separate writes with a 100 ms pause between them.
		write(header);
		try {
			Thread.sleep(100);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		// The checksum covered the four prefix bytes, but only the image bytes follow the header
		// here.
		write(imageArray);
		write(BTPC_PRINT_LINE_FEED_LOGO);
		setStatusText("Set Logo - OK");
		return true;
	}

	/**
	 * The Method uses setLogo() command of the printer to set a logo
	 * 
	 * @param imageFile
	 *          The path of image file
	 * @param bInvertColors
	 *          Invert colors
	 * @param bDither
	 *          Enable dithering
	 * @return returns true is successful, false otherwise
	 * */
	public final boolean setLogo(String imageFile, boolean bInvertColors, boolean bDither) {
		return setLogo(imageFile, bInvertColors, bDither, 0);
	}

	/**
	 * The Method uses setLogo() command of the printer to set a logo
	 * 
	 * @param imageFile
	 *          The path of image file
	 * @param bInvertColors
	 *          Invert colors
	 * @param bDither
	 *          Enable dithering
	 * @param threshhold
	 *          Threshhold
	 * @return returns true is successful, false otherwise
	 * */
	public final boolean setLogo(String imageFile, boolean bInvertColors, boolean bDither, int threshhold) {
		// The loaded bitmap's width and height go straight into setLogo's size checks. An image
		// whose sides are not multiples of 8 up to 248 is rejected with false.
		Bitmap bitmap = NgxImageFactory.loadLogo(imageFile);
		return setLogo(bitmap.getWidth(), bitmap.getHeight(), NgxImageFactory.bitmapToLogoBytes(NgxImageFactory.binarizeImage(bitmap,
				bInvertColors,
				bDither, threshhold)));

	}

	/**
	 * The Method sets the font size,using the available command
	 * 
	 * @param size
	 *          The size of characters for printing and the value of this enum constant can be number in bytes specified
	 *          in BtpCommands class.
	 * @return returns true is successful, false otherwise
	 * */
	public final boolean setPrintFontSize(BtpCommands size) {
		boolean res = false;
		DebugLog.logTrace();
		if (getState() != STATE_CONNECTED) {
			setStatusText("Not connected to any bluetooth printer");
			res = false;
		}
		else {
			switch (size) {
				case FONT_SIZE_NORMAL:
					write(BTPC_SET_FONT_SIZE_NORMAL);
					setStatusText("Set Font Size - OK");
					res = true;
					break;
				case FONT_SIZE_DOUBLE_HEIGHT:
					write(BTPC_SET_FONT_SIZE_DOUBLE_HEIGHT);
					setStatusText("Set Font Size - OK");
					res = true;
					break;
				case FONT_SIZE_DOUBLE_WIDTH:
					write(BTPC_SET_FONT_SIZE_DOUBLE_WIDTH);
					setStatusText("Set Font Size - OK");
					res = true;
					break;
				case FONT_SIZE_DOUBLE_W_H:
					write(BTPC_SET_FONT_SIZE_DOUBLE_W_H);
					setStatusText("Set Font Size - OK");
					res = true;
					break;
				default:
					setStatusText("Unknown font size command");
					res = false;
					break;
			}
		}
		return res;
	}

	/**
	 * The Method sets the font style,using the available command
	 * 
	 * @param style
	 *          The font style for printing using the constants contained in BtpCommands class .set the font style using
	 *          BtpCommands.FONT_STYLE_REGULAR, BtpCommands.FONT_STYLE_BOLD or BtpCommands.FONT_KANNADA
	 * 
	 * @return returns true is successful, false otherwise
	 * */
	public final boolean setPrintFontStyle(BtpCommands style) {
		boolean res = false;
		DebugLog.logTrace();
		if (getState() != STATE_CONNECTED) {
			setStatusText("Not connected to any bluetooth printer");
			res = false;
		}
		else {
			switch (style) {
				case FONT_STYLE_REGULAR:
					write(BTPC_SET_FONT_STYLE_REGULAR);
					setStatusText("Set Font Style - OK");
					res = true;
					break;
				case FONT_STYLE_BOLD:
					write(BTPC_SET_FONT_STYLE_BOLD);
					setStatusText("Set Font Style - OK");
					res = true;
					break;
				case FONT_KANNADA:
					write(BTPC_SET_FONT_KANNADA);
					setStatusText("Set Font Style - OK");
					res = true;
					break;
				default:
					setStatusText("Unknown font style command");
					res = false;
					break;
			}
		}
		return res;
	}

	/**
	 * The Method displays the dialog for selecting the paired bluetooth device from the dialog box and save it for
	 * connecting the printer and the device in future
	 * 
	 * @param parentActivity
	 *          contains reference to the activity of the android to set parent activity
	 * */
	public final void showDeviceList(Activity parentActivity) {
		DebugLog.logTrace();
		// This flag lets closeService release the dialog helper; onDialogClosed clears it.
		bDialogShown = true;
		dialogHelper.showDialog(parentActivity);
	}

	/**
	 * Removes the pairing of any bluetooth printer currently paired to the device. Useful for troubleshooting user
	 * issues while pairing or if the user needs to remove pairing with a bluetooth printer.
	 * 
	 * @return true is one or more devices have been un-paired, false otherwise
	 * */
	public final boolean unPairBluetoothPrinters() {
		DebugLog.logTrace();
		// bluetoothAdapter is null until initService, and this call sits outside the try.
		Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
		try {
			// removeBond is not part of the public BluetoothDevice API, so it is reached by
			// reflection.
			Method m = BluetoothDevice.class.getMethod("removeBond");
			String deviceName;
			boolean changeMade = false;
			for (BluetoothDevice device : pairedDevices) {
				deviceName = device.getName();
				DebugLog.logTrace("Device Name : " + deviceName);
				if (isPrinterName(deviceName)) {
					m.invoke(device);
					DebugLog.logTrace("Cleared Pairing");
					changeMade = true;
				}
			}
			// An exception partway through leaves earlier printers unpaired, but the method
			// returns false and keeps the saved address.
			if (changeMade) {
				stopIfActive();
				clearPreferredPrinter();
				return true;
			}
		} catch (Exception e) {
			DebugLog.logException("Error pairing", e);
		}
		return false;
	}

	/**
	 * The Method uses setLogo() command of the printer to unicode logo
	 * 
	 * @param imageFile
	 *          The path of image file
	 * @param bInvertColors
	 *          Invert colors
	 * @param bDither
	 *          Enable dithering
	 * @return returns true is successful, false otherwise
	 * */
	public final boolean unicodeSetLogo(String imageFile, boolean bInvertColors, boolean bDither) {
		return unicodeSetLogo(imageFile, bInvertColors, bDither, 0);
	}

	/**
	 * The Method uses setLogo() command of the printer to unicode logo
	 * 
	 * @param imageFile
	 *          The path of image file
	 * @param bInvertColors
	 *          Invert image colors
	 * @param bDither
	 *          Enable dithering
	 * @param thresh
	 *          Threshhold
	 * @return returns true is successful, false otherwise
	 * */
	public final boolean unicodeSetLogo(String imageFile, boolean bInvertColors, boolean bDither, int thresh) {
		Bitmap bitmap = NgxImageFactory.loadLogo(imageFile);
		return setLogo(bitmap.getWidth(), bitmap.getHeight(), NgxImageFactory.bitmapToUnicodeLogoBytes(NgxImageFactory.binarizeImage(bitmap,
				bInvertColors,
				bDither, thresh)));
	}
}
