/*
 * Builds a device-picker dialog that lists bonded Bluetooth devices offering the printer service
 * UUID and a printer name, and lets the user run discovery to find more. All state lives in the
 * single enum instance and is read directly by the listener classes, which map a tapped row
 * position to an address in pairedAddresses or foundAddresses. showDialog must run first: it
 * creates the lists, adapters and views, registers the receiver and fills the paired list. release
 * cancels discovery and unregisters the receiver.
 */
package com.bluetooth.printer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.ParcelUuid;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

enum DeviceScanner {
	INSTANCE;
	
    private Context mContext;
    private ListView pairedList;
    private ArrayAdapter<String> pairedAdapter;
    ProgressBar progressBar;
    private Button scanButton;
    AlertDialog dialog;
    /**
     * Index i is read by FoundDeviceClickListener as the address shown in row i of foundAdapter.
     */
    List<String> foundAddresses;
    /**
     * Filled in step with pairedAdapter, so index i is the address of paired row i.
     */
    List<String> pairedAddresses;
    private ListView otherDevicesList;
    ArrayAdapter<String> foundAdapter;
    private TextView pairedLabel;
    TextView otherDevicesLabel;
    /**
     * Null until showDialog runs; release checks for that.
     */
    BluetoothAdapter bluetoothAdapter;
    Activity activity;
	
	private AdapterView.OnItemClickListener pairedClickListener = new PairedDeviceClickListener(this);
	private AdapterView.OnItemClickListener foundClickListener = new FoundDeviceClickListener(this);
	
    /**
     * One receiver handles found-device, bond-state and discovery-finished broadcasts.
     */
    private final BroadcastReceiver receiver = new DiscoveryReceiver(this);
	
    /**
     * Returns true at the first UUID equal to BTP_UUID, e.g. [other, BTP_UUID] matches at index 1;
     * a null array or no match gives false.
     */
    private static boolean containsPrinterUuid(ParcelUuid[] parcelUuids) {
		if (parcelUuids != null) {
			for (int i = 0; i < parcelUuids.length; i++) {
				if (parcelUuids[i].getUuid().equals(BluetoothPrinter.BTP_UUID)) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

    @SuppressLint("NewApi")
	private static ParcelUuid[] getDeviceUuids(BluetoothDevice device){
		DebugLog.logTrace("address : " + device.getAddress());
		ParcelUuid[] uuids = null;
		// From API 15 getUuids() is called directly; a null result returns null, so
		// containsPrinterUuid filters the device out.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			uuids = device.getUuids();
			if (uuids == null) {
				DebugLog.logTrace("UUIDs are null : " + device.getName());
				return null;
			}
			for (int j = 0; j < uuids.length; j++)
				DebugLog.logTrace(j + " : " + device.getUuids()[j].getUuid().toString() + "\n");
			return uuids;
		}
		// Older releases only expose getUuids() through reflection
		try {
			Method m = BluetoothDevice.class.getDeclaredMethod("getUuids");
			m.setAccessible(true);
			// Any reflection failure is printed and falls through to null, treated as no match.
			if ((uuids = (ParcelUuid[]) m.invoke(device)) != null)
				return uuids;
		}
		catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public final void showDialog(Activity activity) {
		DebugLog.logTrace();
		// Fresh lists on every call keep addresses from an earlier dialog from shifting row
		// positions.
		foundAddresses = new ArrayList<String>();
		pairedAddresses = new ArrayList<String>();
        mContext = activity;
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		this.activity = activity;
		builder.setTitle("List of devices");
		
		LinearLayout lin = new LinearLayout(mContext);
        lin.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lin.setLayoutParams(params);
        
        scanButton = new Button(mContext);
        scanButton.setLayoutParams(params);
        scanButton.setText("scan devices");
        scanButton.setOnClickListener(new ScanButtonListener(this));
        
        pairedAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1);
        foundAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1);
        
        pairedList = new ListView(mContext);
        pairedList.setLayoutParams(params);
        pairedList.setAdapter(pairedAdapter);
        pairedList.setOnItemClickListener(pairedClickListener);
        pairedList.setPadding(10, 3, 10, 0);
        
        otherDevicesList = new ListView(mContext);
        otherDevicesList.setLayoutParams(params);
        otherDevicesList.setAdapter(foundAdapter);
        otherDevicesList.setOnItemClickListener(foundClickListener);
        otherDevicesList.setPadding(10, 3, 10, 0);
        
        int color = mContext.getResources().getColor(android.R.color.background_dark);
        
        pairedLabel = new TextView(mContext);
        pairedLabel.setTextColor(color);
        pairedLabel.setText("Paired Devices");
        pairedLabel.setPadding(10, 10, 10, 0);
        
        otherDevicesLabel = new TextView(mContext);
        otherDevicesLabel.setTextColor(color);
        otherDevicesLabel.setText("Other Available Devices");
        // Hidden until ScanButtonListener shows it.
        otherDevicesLabel.setVisibility(View.GONE);
        otherDevicesLabel.setPadding(10, 10, 10, 0);
        
        progressBar = new ProgressBar(mContext);
        progressBar.setIndeterminate(true);
        // INVISIBLE keeps the spinner's space in the layout until a scan starts.
        progressBar.setVisibility(View.INVISIBLE);
        progressBar.setLayoutParams(params);
        
        // Indices fix the top-to-bottom order: paired label and list, other label and list,
        // spinner, scan button.
        lin.addView(pairedLabel, 0);
        lin.addView(pairedList, 1);
        lin.addView(otherDevicesLabel, 2);
        lin.addView(otherDevicesList, 3);
        lin.addView(progressBar, 4);
        lin.addView(scanButton, 5);
        
        builder.setView(lin);
        
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // Registered on the activity; release unregisters through mContext, which is this activity
        // unless setContext replaces it.
        this.activity.registerReceiver(receiver, filter);
        
        IntentFilter discoveryFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        this.activity.registerReceiver(receiver, discoveryFilter);
        
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        
        BluetoothDevice[] bondedDevices = pairedDevices.toArray(new BluetoothDevice[pairedDevices.size()]);
        int length = bondedDevices.length;
        // A bonded device is listed only if it advertises BTP_UUID and passes isPrinterName; its
        // row and address are added together so positions line up. Debug mode adds the address as
        // a second line of the row.
        if(length > 0) {
            for(int j = 0; j < length; j++) {
            	if (containsPrinterUuid(getDeviceUuids(bondedDevices[j]))) {
	            	if (BluetoothPrinter.isPrinterName(bondedDevices[j].getName())) {
	                    if (DebugLog.isDebugMode()) {
	        				pairedAdapter.add(bondedDevices[j].getName() + "\n" + bondedDevices[j].getAddress());
	        			} else {
	        				pairedAdapter.add(bondedDevices[j].getName());
	        			}
	                    pairedAddresses.add(bondedDevices[j].getAddress());
	            	}
            	}
            }
        } else {
            // This placeholder has no entry in pairedAddresses, so tapping it finds no address. If
            // bonded devices exist but none qualify, the list stays empty.
            pairedAdapter.add("No paired devices found");
        }
        
        builder.setOnCancelListener(new DialogCancelListener(this));
        
        dialog = builder.create();
        
        dialog.show();
	}

	public final void setContext(Context mContext) {
		this.mContext = mContext;
	}

	/**
	 * Each step is guarded, so this may run before showDialog; unregistering a receiver not
	 * registered with mContext throws IllegalArgumentException, which is ignored.
	 */
	public final void release() {
		DebugLog.logTrace();
		BluetoothPrinter.onDialogClosed();
		if (bluetoothAdapter != null) {
			bluetoothAdapter.cancelDiscovery();
		}
		if (receiver != null) {
			if (mContext != null) {
				try {
					mContext.unregisterReceiver(receiver);
				} catch (IllegalArgumentException e) {
					// Receiver was not registered with this context
				}
			}
		}
	}
}
