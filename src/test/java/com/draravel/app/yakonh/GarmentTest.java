/*
 * Robolectric tests that drive MainActivity and BluetoothSettingsActivity with the real
 * DraraVelOnHService bound, against a Garment whose GATT records writes and which can notify, drop
 * the link or advertise. setUp enables Bluetooth LE, creates the garment and registers the
 * service's binder, so the activity's bindService reaches that instance. Each test stores the
 * garment's address, starts the activity and uses idleUntil to wait for toasts, view states or
 * bytes written to the garment. written() reports the last two-byte command as [code, value].
 */
package com.draravel.app.yakonh;

import static com.draravel.app.yakonh.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.draravel.app.yakonh.activity.BluetoothSettingsActivity;
import com.draravel.app.yakonh.activity.MainActivity;
import com.draravel.app.yakonh.service.DraraVelOnHService;
import com.draravel.app.yakonh.standin.Garment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Arrays;

// MainActivity and BluetoothSettingsActivity with the real service bound and the stand-in garment
@RunWith(RobolectricTestRunner.class)
public class GarmentTest {

	private Garment garment;
	private MainActivity main;
	private ActivityController<MainActivity> controller;

	@Before
	public void setUp() {
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		// An enabled adapter keeps MainActivity from asking to turn Bluetooth on;
		// bluetoothOffAsksAndDecliningCloses covers that path by disabling it.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		garment = new Garment("yakOnH-01", "00:11:22:33:44:55");
		DraraVelOnHService service = Robolectric.setupService(DraraVelOnHService.class);
		// Any bindService for the service's component gets this one instance's binder, so the
		// activity and the test share its state.
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(app(), DraraVelOnHService.class), service.onBind(null));
	}

	private void saveGarment() {
		app().getSharedPreferences(MainActivity.PREF_NAME, 0).edit().putString(MainActivity.PREF_DEVICE_ADDRESS, garment.address).apply();
	}

	private void startConnected(int mode) {
		saveGarment();
		// Writes the file that Activity.getPreferences opens for MainActivity, named after its
		// class name relative to the package, so the mode is in place before onCreate.
		app().getSharedPreferences("activity.MainActivity", 0).edit().putInt(MainActivity.PREF_LAST_MODE, mode).apply();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		// Ready means both the connected toast and the battery reply, 80, have reached the screen,
		// so later writes find the characteristic.
		idleUntil(() -> text(R.string.toast_connected).equals(toast()) && "80".equals(battery()));
	}

	private String battery() {
		return ((TextView) main.findViewById(R.id.text_battery)).getText().toString();
	}

	private String written() {
		// Only the latest write is visible, so each check must come right after the action that
		// sent it.
		return Arrays.toString(shadowOf(garment.gatt).getLatestWrittenBytes());
	}

	private void click(int id) {
		main.findViewById(id).performClick();
		idleUntil(() -> true);
	}

	private void touch(View view, int action) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1, 1, 0));
	}

	@Test
	public void connectsAndShowsTheGarmentsReadings() {
		startConnected(0);
		assertEquals(drawable("center_large_num30"), image((ImageView) main.findViewById(R.id.image_cloth_temperature)));
		assertEquals(drawable("center_small_num40"), image((ImageView) main.findViewById(R.id.image_cloth_humidity)));

		// Sends a status notification with code 11, COMMAND_STATUS; after it, the temperature
		// panel shows and the smart panel is hidden.
		garment.notifyApp((byte) 11, 0b01010);
		idleUntil(() -> main.findViewById(R.id.temperature).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, main.findViewById(R.id.smart).getVisibility());
	}

	@Test
	public void smartPresetIsSentAndShowsItsRuntime() {
		startConnected(0);
		click(R.id.toggle_warm);
		// The warm toggle sends COMMAND_SET_SMART with mode 3, and the garment keeps that mode.
		assertEquals("[4, 3]", written());
		assertEquals(3, garment.smart);
		// 80 % at 0.024 h a percent: 1.92 h
		assertEquals(text(R.string.info_smart, "따뜻", 1, 55), ((TextView) main.findViewById(R.id.text_info)).getText().toString());
	}

	@Test
	public void temperatureButtonsSendAndStopAtTheLimit() {
		garment.status = 0b01001;
		app().getSharedPreferences("activity.MainActivity", 0).edit().putInt(MainActivity.PREF_LAST_TEMPERATURE, 39).apply();
		startConnected(1);
		click(R.id.button_temperature_up);
		// Starting from 39, one step up reaches 40 and is sent as COMMAND_SET_TEMPERATURE.
		assertEquals("[2, 40]", written());
		click(R.id.button_temperature_up);
		// A second step past 40 only shows the limit toast, and the garment's value stays 40.
		assertEquals(text(R.string.toast_max_temperature, 40), toast());
		assertEquals(40, garment.temperature);
	}

	@Test
	public void settingBelowTheClothTemperatureAsksAndCancelRestores() {
		garment.status = 0b01001;
		startConnected(1);
		click(R.id.button_temperature_down);
		// One step down from 20 gives 19, which the dialog flags as lower than the cloth
		// temperature; cancelling restores both the image and the stored setting to 20.
		answer(R.string.toast_lower_than_cloth_temperature, DialogInterface.BUTTON_NEGATIVE, 19);
		assertEquals(drawable("control_num20"), image((ImageView) main.findViewById(R.id.image_temperature_control)));
		assertEquals(20, main.getPreferences(0).getInt(MainActivity.PREF_LAST_TEMPERATURE, 0));
	}

	@Test
	public void tapAfterAHoldCancelsOnlyItsOwnStep() {
		garment.status = 0b01001;
		startConnected(1);
		View up = main.findViewById(R.id.button_temperature_up);
		touch(up, MotionEvent.ACTION_DOWN);
		// Holding past the long-press timeout makes the button repeat, so the held value is read
		// back rather than assumed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout()));
		touch(up, MotionEvent.ACTION_UP);
		int held = main.getPreferences(0).getInt(MainActivity.PREF_LAST_TEMPERATURE, 0);
		answer(R.string.toast_lower_than_cloth_temperature, DialogInterface.BUTTON_POSITIVE, held);
		assertEquals("[2, " + held + "]", written());

		View down = main.findViewById(R.id.button_temperature_down);
		touch(down, MotionEvent.ACTION_DOWN);
		touch(down, MotionEvent.ACTION_UP);
		// A single tap after the hold moves one step below held, and cancelling must undo only
		// that step.
		answer(R.string.toast_lower_than_cloth_temperature, DialogInterface.BUTTON_NEGATIVE, held - 1);
		assertEquals(held, main.getPreferences(0).getInt(MainActivity.PREF_LAST_TEMPERATURE, 0));
	}

	@Test
	public void jogDragSetsAndSendsTheTemperature() {
		garment.status = 0b01001;
		startConnected(1);
		View jog = main.findViewById(R.id.jog);
		// c is half the jog's width and is used as both centre coordinates for the touch offsets.
		int c = jog.getWidth() / 2;
		long t = SystemClock.uptimeMillis();
		// From 90 degrees (right of the centre) to 45 degrees (up and right) on the ring
		jog.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, c + 125, c, 0));
		jog.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, c + 100, c - 100, 0));
		jog.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, c + 100, c - 100, 0));
		idleUntil(() -> true);
		assertEquals("[2, 37]", written());
		assertEquals(text(R.string.info_temperature, 37), ((TextView) main.findViewById(R.id.text_info)).getText().toString());
	}

	@Test
	public void modeTabAsksThenChangesTheMode() {
		startConnected(0);
		click(R.id.tab_humidity_layout);
		// The dialog text is formatted with the old and the new mode names.
		answer(R.string.dialog_change_mode, DialogInterface.BUTTON_POSITIVE, "스마트", "습도");
		assertEquals(View.VISIBLE, main.findViewById(R.id.humidity).getVisibility());
		// Switching to humidity mode sends COMMAND_SET_HUMIDITY with 30.
		assertEquals("[3, 30]", written());
	}

	@Test
	public void droppedConnectionReconnects() {
		startConnected(0);
		// Dropping the link must bring the connecting toast and then the connected toast again,
		// with no action from the test.
		garment.drop();
		idleUntil(() -> text(R.string.toast_connecting).equals(toast()));
		idleUntil(() -> text(R.string.toast_connected).equals(toast()));
	}

	@Test
	public void closingBeforeTheReconnectRunsDoesNotCrash() throws Exception {
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Throwable[] crash = new Throwable[1];
		// As on a phone, an exception on any thread ends the app
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
		try {
			startConnected(0);
			garment.drop();
			idleUntil(() -> text(R.string.toast_connecting).equals(toast()));
			// Destroys the activity while the reconnect is pending. The 1.5 s sleep gives work
			// scheduled on other threads time to run, and the handler records whatever it throws.
			controller.pause().stop().destroy();
			Thread.sleep(1500);
			assertNull(crash[0]);
		} finally {
			// Restored in finally so a failed assertion does not leave the handler in place for
			// later tests.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	@Test
	public void garmentWithoutTheServiceIsAnErrorAndCloses() {
		// With speaksProtocol off, the activity must show the error toast and finish.
		garment.speaksProtocol = false;
		saveGarment();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idleUntil(() -> text(R.string.toast_error).equals(toast()));
		assertTrue(main.isFinishing());
	}

	@Test
	public void noSavedGarmentAsksForOne() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(text(R.string.toast_connect_bluetooth_first), toast());
	}

	@Test
	public void bluetoothOffAsksAndDecliningCloses() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		saveGarment();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent request = shadowOf(main).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
		// Declining the enable request must finish MainActivity with the turn-on toast.
		shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertTrue(main.isFinishing());
		assertEquals(text(R.string.toast_turn_bluetooth_on), toast());
	}

	@Test
	public void bluetoothSettingsSavesThePickedGarmentAndMainConnects() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.goBluetoothSettings(null);
		ShadowActivity shadowMain = shadowOf(main);
		Intent intent = shadowMain.getNextStartedActivity();
		BluetoothSettingsActivity settings = Robolectric.buildActivity(BluetoothSettingsActivity.class, intent).setup().get();
		// Feeds the garment's advertisement to every registered scan callback, as a scan would
		// deliver it.
		shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()
				.forEach(callback -> callback.onScanResult(1, garment.advertisement()));
		ListView list = settings.findViewById(R.id.list_devices);
		assertEquals("yakOnH-01\n00:11:22:33:44:55", list.getAdapter().getItem(0));
		shadowOf(list).performItemClick(0);
		assertTrue(settings.isFinishing());
		assertEquals("yakOnH-01", app().getSharedPreferences(MainActivity.PREF_NAME, 0).getString(MainActivity.PREF_DEVICE_NAME, null));

		// Hands the settings result back to MainActivity, which must then connect to the saved
		// address and show the battery reading.
		shadowMain.receiveResult(intent, shadowOf(settings).getResultCode(), null);
		idleUntil(() -> "80".equals(battery()));
	}
}
