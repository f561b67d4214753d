/*
 * Shows which garment is saved and whether it is connected, and lists Bluetooth LE devices found
 * while the screen is in the foreground. A tap stores the device's name and address in
 * MainActivity's shared preferences, then finishes with RESULT_OK. mDevices and the adapter rows
 * are filled in the same order, so a list position indexes straight into mDevices. Scanning starts
 * in onResume and stops in onPause with the same callback.
 */
package com.draravel.app.yakonh.activity;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.draravel.app.yakonh.R;

import java.util.ArrayList;

// Scans for garments and saves the picked one for MainActivity to connect to
public class BluetoothSettingsActivity extends Activity {

	/**
	 * Runs parallel to mDeviceAdapter: entry i is the device whose label is row i.
	 */
	private final ArrayList<BluetoothDevice> mDevices = new ArrayList<>();
	private ArrayAdapter<String> mDeviceAdapter;
	private BluetoothLeScanner mScanner;

	private final ScanCallback mScanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			BluetoothDevice device = result.getDevice();
			// Scan results repeat for as long as a device advertises. contains relies on
			// BluetoothDevice equality by address, so each device is listed once.
			if (!mDevices.contains(device)) {
				mDevices.add(device);
				mDeviceAdapter.add(device.getName() + "\n" + device.getAddress());
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bluetooth_settings);

		String name = getSharedPreferences(MainActivity.PREF_NAME, MODE_PRIVATE).getString(MainActivity.PREF_DEVICE_NAME, null);
		TextView deviceTextView = findViewById(R.id.text_device);
		if (name == null) {
			deviceTextView.setText(R.string.bluetooth_no_device);
		} else {
			// The connected flag from the starting intent only picks the wording, and it is
			// ignored when no name is saved.
			boolean connected = getIntent().getBooleanExtra(MainActivity.EXTRA_CONNECTED, false);
			deviceTextView.setText(getString(connected ? R.string.bluetooth_connected : R.string.bluetooth_saved_device, name));
		}

		mDeviceAdapter = new ArrayAdapter<>(this, R.layout.item_device);
		ListView listView = findViewById(R.id.list_devices);
		listView.setAdapter(mDeviceAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				BluetoothDevice device = mDevices.get(position);
				getSharedPreferences(MainActivity.PREF_NAME, MODE_PRIVATE).edit()
						.putString(MainActivity.PREF_DEVICE_NAME, device.getName())
						.putString(MainActivity.PREF_DEVICE_ADDRESS, device.getAddress())
						.apply();
				setResult(RESULT_OK);
				finish();
			}
		});

		// This is null when Bluetooth is off, hence the checks before startScan and stopScan.
		mScanner = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter().getBluetoothLeScanner();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mScanner != null) {
			mScanner.startScan(mScanCallback);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mScanner != null) {
			mScanner.stopScan(mScanCallback);
		}
	}
}
