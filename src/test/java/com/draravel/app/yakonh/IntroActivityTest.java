/*
 * Robolectric tests for IntroActivity's start-up chain, run against a local server that answers
 * store-version and weather requests. setUp starts that server and grants the listed permissions.
 * Each test seeds the activity's preferences (consent, last address and woeid), starts the
 * activity and answers its dialogs. main() then waits for the MainActivity intent and checks its
 * address, condition image, temperature and humidity extras. tearDown resets the store version and
 * restarts the server, so a test that changed or stopped it does not affect the next.
 */
package com.draravel.app.yakonh;

import static com.draravel.app.yakonh.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.draravel.app.yakonh.activity.IntroActivity;
import com.draravel.app.yakonh.activity.MainActivity;
import com.draravel.app.yakonh.service.FetchAddressIntentService;
import com.draravel.app.yakonh.standin.YahooAndStoreServer;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

// The start: store version, permissions, consent, location fix, address, woeid and weather
@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

	/**
	 * All of these are granted in setUp; deniedPermissionIsToastedByName withdraws one to check
	 * the toast.
	 */
	private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET, Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN};

	/**
	 * IntroActivity reads and writes this file itself: tests seed consent and the last place here
	 * and read the saved woeid back.
	 */
	private final SharedPreferences prefs = app().getSharedPreferences("activity.IntroActivity", 0);
	private IntroActivity intro;
	private ActivityController<IntroActivity> controller;

	@Before
	public void setUp() throws Exception {
		YahooAndStoreServer.start();
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
	}

	@After
	public void tearDown() throws Exception {
		YahooAndStoreServer.setStoreVersion(app().getPackageName(), "1.0.0");
		YahooAndStoreServer.start();
	}

	private void start(boolean agreed) {
		prefs.edit().putBoolean("agreeLocation", agreed).apply();
		controller = Robolectric.buildActivity(IntroActivity.class).setup();
		intro = controller.get();
	}

	private void locationOff() {
		LocationManager manager = (LocationManager) app().getSystemService(LocationManager.class);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
	}

	private void storeLast(String address, String woeid) {
		prefs.edit().putString("lastLocationAddress", address).putString("lastWoeid", woeid).apply();
	}

	private boolean locationRequested() {
		// Reads the private field by reflection and takes a non-null timer as the sign that a
		// location request has begun.
		return ReflectionHelpers.getField(intro, "mLocationTimer") != null;
	}

	// Waits for MainActivity's start and checks its weather extras
	private Intent main(String address, int condition, int temperature, int humidity) {
		Intent[] started = new Intent[1];
		// The assignment inside the condition keeps the intent that ended the wait, because
		// getNextStartedActivity removes it from the queue.
		idleUntil(() -> (started[0] = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		Intent intent = started[0];
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(address, intent.getStringExtra(IntroActivity.EXTRA_ADDRESS));
		assertEquals(condition, intent.getIntExtra(IntroActivity.EXTRA_CONDITION, -1));
		assertEquals(temperature, intent.getIntExtra(IntroActivity.EXTRA_TEMPERATURE, -1));
		assertEquals(humidity, intent.getIntExtra(IntroActivity.EXTRA_HUMIDITY, -1));
		return intent;
	}

	@Test
	public void newerStoreVersionOffersTheUpdateAndLaterGoesOn() {
		YahooAndStoreServer.setStoreVersion(app().getPackageName(), "1.0.1");
		start(false);
		// Choosing "later" on the update dialog must still lead on to the consent dialog.
		answer(R.string.dialog_update, DialogInterface.BUTTON_NEGATIVE);
		answer(R.string.dialog_request_location, DialogInterface.BUTTON_NEGATIVE);
	}

	@Test
	public void sameVersionGoesOnAndConsentIsAskedOnce() {
		start(false);
		answer(R.string.dialog_request_location, DialogInterface.BUTTON_POSITIVE);
		assertTrue(prefs.getBoolean("agreeLocation", false));
		assertTrue(locationRequested());

		// A second start with consent stored must request location without showing the dialog
		// again.
		intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
		idleUntil(this::locationRequested);
		assertFalse(dialog().isShowing());
	}

	@Test
	public void deniedPermissionIsToastedByName() {
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH);
		start(true);
		idleUntil(() -> toast() != null);
		// The toast must name the denied permission followed by a closing bracket.
		assertTrue(toast(), toast().contains(Manifest.permission.BLUETOOTH + "]"));
	}

	@Test
	public void locationFixGivesAddressWoeidAndWeather() {
		start(true);
		idleUntil(this::locationRequested);
		Location busan = new Location(LocationManager.GPS_PROVIDER);
		busan.setLatitude(35.18);
		busan.setLongitude(129.08);
		LocationCallback callback = ReflectionHelpers.getField(intro, "mLocationCallback");
		// Calls the activity's location callback directly with a single fix.
		callback.onLocationResult(LocationResult.create(Collections.singletonList(busan)));

		Intent service = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService();
		// Robolectric only records started services, so the address lookup is run by hand on the
		// captured intent.
		Robolectric.buildIntentService(FetchAddressIntentService.class, service).create().handleIntent();
		main("부산광역시", R.drawable.weather_sunny, 8, 40);
		// The fix is saved as the last woeid and address for later starts.
		assertEquals("1132447", prefs.getString("lastWoeid", null));
		assertEquals("부산광역시", prefs.getString("lastLocationAddress", null));
	}

	@Test
	public void noFixWithinFiveSecondsUsesSeoul() {
		start(true);
		// No fix is delivered, so after the activity's timeout it falls back to the Seoul weather.
		main("서울특별시", R.drawable.weather_partly_cloudy, -3, 45);
	}

	@Test
	public void locationOffAsksAndNoUsesTheStoredPlace() {
		storeLast("강원도 춘천시", "1132496");
		locationOff();
		start(true);
		// With both providers off, declining the location dialog uses the stored address and
		// woeid.
		answer(R.string.dialog_location, DialogInterface.BUTTON_NEGATIVE);
		main("강원도 춘천시", R.drawable.weather_snow, -12, 70);
	}

	@Test
	public void unknownWoeidGetsTheErrorTitleAndNoValues() {
		storeLast("어딘가", "404");
		start(false);
		answer(R.string.dialog_request_location, DialogInterface.BUTTON_NEGATIVE);
		// For an unknown woeid, the intent still carries the address, and EXTRA_HAS_WEATHER stays
		// true while condition, temperature and humidity are 0.
		assertTrue(main("어딘가", 0, 0, 0).getBooleanExtra(IntroActivity.EXTRA_HAS_WEATHER, true));
	}

	@Test
	public void weatherWithoutAHumidityValueStartsMainWithoutWeather() {
		storeLast("경상북도 울릉군", "1132520");
		start(false);
		answer(R.string.dialog_request_location, DialogInterface.BUTTON_NEGATIVE);
		// A weather answer without humidity gives no address either, and the weather extras are
		// absent, so getIntExtra returns the -1 defaults.
		assertFalse(main(null, -1, -1, -1).getBooleanExtra(IntroActivity.EXTRA_HAS_WEATHER, true));
	}

	@Test
	public void leavingBeforeTheFixStartsNothingLater() throws Exception {
		start(true);
		idleUntil(this::locationRequested);
		// Destroying the activity while the request is pending must cancel both the fallback and
		// the weather request it would trigger.
		controller.pause().stop().destroy();
		// Past the 5 s fallback and its weather answer
		for (long end = System.currentTimeMillis() + 7000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			// Each pass runs whatever has been posted to the main looper, so a late callback would
			// start MainActivity within the loop.
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNull(shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void unreachableServerStartsMainWithoutWeather() {
		// With the server stopped and location off, the weather request fails and MainActivity
		// must start without weather.
		YahooAndStoreServer.stop();
		locationOff();
		start(true);
		answer(R.string.dialog_location, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(main(null, -1, -1, -1).getBooleanExtra(IntroActivity.EXTRA_HAS_WEATHER, true));
	}
}
