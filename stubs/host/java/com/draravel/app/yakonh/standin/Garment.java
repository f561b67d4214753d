// Stand-in for the heated garment, a Bluetooth LE device, under Robolectric: it advertises a name and
// an address, takes the app's GATT connection, offers the one service and characteristic of the
// garment protocol and answers each [code, value] command from its own state.
package com.draravel.app.yakonh.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.draravel.app.yakonh.service.DraraVelOnHService;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.UUID;

public class Garment {

	public final String name;
	public final String address;
	public int battery = 80;
	public int clothTemperature = 30;
	public int clothHumidity = 40;
	public int smart = 2;
	public int status = 0b00101;
	public int temperature = 20;
	public int humidity = 30;
	// false: a device of another kind, whose GATT service is not the garment's
	public boolean speaksProtocol = true;
	public BluetoothGatt gatt;
	private final BluetoothDevice mDevice;
	private BluetoothGattCharacteristic mCharacteristic;
	private BluetoothGattCallback mAppCallback;

	public Garment(String name, String address) {
		this.name = name;
		this.address = address;
		mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(mDevice).setName(name);
		shadowOf(mDevice).setGattConnectionInterceptor(this::accept);
	}

	// What a scan sees of the garment's advertisement
	public ScanResult advertisement() {
		return new ScanResult(mDevice, null, -50, 0);
	}

	// Drops the connection, as a garment going out of range does
	public void drop() {
		shadowOf(gatt).notifyDisconnection(address);
	}

	private void accept(BluetoothGatt newGatt) {
		gatt = newGatt;
		BluetoothGattService service = new BluetoothGattService(speaksProtocol ? DraraVelOnHService.SERVICE_UUID : UUID.randomUUID(),
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		mCharacteristic = new BluetoothGattCharacteristic(DraraVelOnHService.CHARACTERISTIC_UUID,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
		service.addCharacteristic(mCharacteristic);
		ShadowBluetoothGatt shadow = shadowOf(gatt);
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(mCharacteristic);
		// Only the connection, discovery and write callbacks reach this app callback through the
		// replacement below. Others, such as onDescriptorWrite, stop there, whereas the framework
		// delivers every callback to the app.
		mAppCallback = shadow.getGattCallback();
		// Sees each write the app makes, then hands the write's completion to the app
		shadow.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				mAppCallback.onConnectionStateChange(g, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				mAppCallback.onServicesDiscovered(g, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				answer(c.getValue());
				mAppCallback.onCharacteristicWrite(g, c, status);
			}
		});
		// The garment accepts the connection a moment later
		new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(address));
	}

	private void answer(byte[] command) {
		int value = command[1] & 0xFF;
		switch (command[0]) {
			case 2: temperature = value; break;
			case 3: humidity = value; break;
			case 4: smart = value; break;
			case 7: value = smart; break;
			case 8: value = clothTemperature; break;
			case 9: value = clothHumidity; break;
			case 10: value = battery; break;
			case 11: value = status; break;
			default: return;
		}
		notifyApp(command[0], value);
	}

	// Sends a notification [code, value] to the app, as the framework delivers one
	public void notifyApp(byte code, int value) {
		byte[] bytes = {code, (byte) value};
		mCharacteristic.setValue(bytes);
		mAppCallback.onCharacteristicChanged(gatt, mCharacteristic, bytes);
	}
}
