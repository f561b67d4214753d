/*
 * Bound service that holds a single GATT client to the garment and turns its connection events and
 * notifications into broadcasts. A caller binds, calls initialize, then calls connect with an
 * address. Once onServicesDiscovered finds the characteristic and enables notifications, it stores
 * the characteristic and broadcasts ACTION_GATT_READY; until then the set and get methods drop
 * their commands. Writes are queued and go out one at a time, each following one sent from
 * onCharacteristicWrite. The queue, mWriting and mCharacteristic are guarded by the service's
 * monitor because GATT callbacks may run on another thread.
 */
package com.draravel.app.yakonh.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

/**
 * Talks to the garment over Bluetooth LE. A command is two bytes [code, value] written to one
 * characteristic; the garment answers each with a notification [code, value], which is broadcast
 * as ACTION_DATA_AVAILABLE.
 */
public class DraraVelOnHService extends Service {

	private final static String TAG = DraraVelOnHService.class.getSimpleName();

	public static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	public static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");

	public static final String ACTION_GATT_CONNECTED = "com.draravel.app.yakonh.ACTION_GATT_CONNECTED";
	public static final String ACTION_GATT_DISCONNECTED = "com.draravel.app.yakonh.ACTION_GATT_DISCONNECTED";
	public static final String ACTION_GATT_READY = "com.draravel.app.yakonh.ACTION_GATT_READY";
	public static final String ACTION_GATT_ERROR = "com.draravel.app.yakonh.ACTION_GATT_ERROR";
	public static final String ACTION_DATA_AVAILABLE = "com.draravel.app.yakonh.ACTION_DATA_AVAILABLE";
	public static final String EXTRA_COMMAND = "com.draravel.app.yakonh.EXTRA_COMMAND";
	public static final String EXTRA_DATA = "com.draravel.app.yakonh.EXTRA_DATA";

	public static final byte COMMAND_SET_TEMPERATURE = 2;
	public static final byte COMMAND_SET_HUMIDITY = 3;
	public static final byte COMMAND_SET_SMART = 4;
	public static final byte COMMAND_SMART = 7;
	public static final byte COMMAND_CLOTH_TEMPERATURE = 8;
	public static final byte COMMAND_CLOTH_HUMIDITY = 9;
	public static final byte COMMAND_BATTERY = 10;
	public static final byte COMMAND_STATUS = 11;

	private final IBinder mBinder = new LocalBinder();
	/**
	 * Holds pending two-byte commands, oldest first; it is cleared on disconnect so nothing stale
	 * goes out after a reconnect.
	 */
	private final Queue<byte[]> mWriteQueue = new LinkedList<>();
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	private BluetoothGattCharacteristic mCharacteristic;
	private String mBluetoothDeviceAddress;
	/**
	 * True from STATE_CONNECTED until STATE_DISCONNECTED or close; it lets connect skip a
	 * reconnect while the link is up.
	 */
	private boolean mConnected;
	/**
	 * True while a write is in flight and its onCharacteristicWrite has not yet arrived.
	 */
	private boolean mWriting;

	public class LocalBinder extends Binder {
		public DraraVelOnHService getService() {
			return DraraVelOnHService.this;
		}
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				mConnected = true;
				broadcastUpdate(new Intent(ACTION_GATT_CONNECTED));
				// Writes and notifications need the characteristic, which only discovery finds;
				// READY or ERROR follows in onServicesDiscovered.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// Resetting under the lock means a racing write either finds no characteristic or
				// has its queued command cleared.
				synchronized (DraraVelOnHService.this) {
					mConnected = false;
					mCharacteristic = null;
					mWriteQueue.clear();
					mWriting = false;
				}
				broadcastUpdate(new Intent(ACTION_GATT_DISCONNECTED));
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			BluetoothGattService service = gatt.getService(SERVICE_UUID);
			BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(CHARACTERISTIC_UUID);
			// Failed discovery, a missing service or characteristic, or notifications that cannot
			// be enabled all end in ERROR and leave mCharacteristic null, so later writes are
			// dropped.
			if (status != BluetoothGatt.GATT_SUCCESS || characteristic == null || !gatt.setCharacteristicNotification(characteristic, true)) {
				Log.e(TAG, "onServicesDiscovered: the garment's characteristic is missing, status = " + status);
				broadcastUpdate(new Intent(ACTION_GATT_ERROR));
				return;
			}
			synchronized (DraraVelOnHService.this) {
				mCharacteristic = characteristic;
			}
			broadcastUpdate(new Intent(ACTION_GATT_READY));
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			synchronized (DraraVelOnHService.this) {
				// Runs whatever the write status was, so one failed write does not stall the
				// queue.
				mWriting = false;
				writeNext();
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			byte[] value = characteristic.getValue();
			if (value != null && value.length >= 2) {
				Intent intent = new Intent(ACTION_DATA_AVAILABLE);
				intent.putExtra(EXTRA_COMMAND, value[0]);
				// The mask turns the signed byte into 0 to 255, so 0xC8 arrives as -56 and is sent
				// as 200; the command code stays a byte extra.
				intent.putExtra(EXTRA_DATA, value[1] & 0xFF);
				broadcastUpdate(intent);
			}
		}
	};

	private void broadcastUpdate(Intent intent) {
		sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Closing on unbind releases the GATT client, so a later bind must connect again.
		close();
		return super.onUnbind(intent);
	}

	public boolean initialize() {
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
		return mBluetoothAdapter != null;
	}

	// Connects to the garment, reusing the GATT client when the address is the same
	public boolean connect(String address) {
		if (mBluetoothAdapter == null || address == null) {
			return false;
		}
		if (mBluetoothGatt != null && address.equals(mBluetoothDeviceAddress)) {
			// Same address with an existing client: if already connected it returns true at once,
			// otherwise it asks that client to reconnect.
			return mConnected || mBluetoothGatt.connect();
		}
		// A different address, or no client yet, drops the old client before opening a new one
		// with autoConnect off.
		close();
		mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
		mBluetoothDeviceAddress = address;
		return mBluetoothGatt != null;
	}

	public void disconnect() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
		}
	}

	private void close() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
		mConnected = false;
	}

	public void setTemperature(int temperature) {
		write(COMMAND_SET_TEMPERATURE, temperature);
	}

	public void setHumidity(int humidity) {
		write(COMMAND_SET_HUMIDITY, humidity);
	}

	public void setSmart(byte mode) {
		write(COMMAND_SET_SMART, mode);
	}

	public void getSmart() {
		write(COMMAND_SMART, 0);
	}

	public void getTemperature() {
		write(COMMAND_CLOTH_TEMPERATURE, 0);
	}

	public void getHumidity() {
		write(COMMAND_CLOTH_HUMIDITY, 0);
	}

	public void getBattery() {
		write(COMMAND_BATTERY, 0);
	}

	public void getStatus() {
		write(COMMAND_STATUS, 0);
	}

	// A GATT connection takes one write at a time: the next one goes after onCharacteristicWrite
	private synchronized void write(byte command, int value) {
		if (mCharacteristic == null) {
			Log.w(TAG, "write: not ready, command " + command + " dropped");
			return;
		}
		// The cast keeps only the low byte of value, so 300 is sent as 44.
		mWriteQueue.add(new byte[] {command, (byte) value});
		if (!mWriting) {
			writeNext();
		}
	}

	private synchronized void writeNext() {
		byte[] command;
		// Keeps trying queued commands until the stack accepts one. A refused command is discarded
		// and mWriting goes back to false, so the loop ends either with one write in flight or
		// with an empty queue.
		while (mCharacteristic != null && (command = mWriteQueue.poll()) != null) {
			mWriting = true;
			mCharacteristic.setValue(command);
			if (mBluetoothGatt != null && mBluetoothGatt.writeCharacteristic(mCharacteristic)) {
				return;
			}
			mWriting = false;
		}
	}
}
