/*
 * Starts MainActivity under Robolectric, with chosen intent extras or with saved preferences, and
 * checks which views, drawables and fonts it shows. It also checks that back asks for confirmation
 * before finishing, and that SettingsActivity shows battery level, charging, version and dials the
 * support number. The MainActivity tests build their activity through start. The image helper
 * reads back the drawable resource id an ImageView was set from, so the checks compare resource
 * ids rather than pixels.
 */
package com.draravel.app.yakonh;

import static com.draravel.app.yakonh.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.draravel.app.yakonh.activity.IntroActivity;
import com.draravel.app.yakonh.activity.MainActivity;
import com.draravel.app.yakonh.activity.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// MainActivity's weather, restored settings and back; SettingsActivity
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * setup() runs create, start and resume, so onCreate and onResume have finished before any
	 * assertion reads the views.
	 */
	private MainActivity start(Intent intent) {
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	/**
	 * Casts the found view to ImageView, so passing the id of a view of another kind throws
	 * ClassCastException.
	 */
	private int image(MainActivity main, int id) {
		return TestSupport.image((ImageView) main.findViewById(id));
	}

	@Test
	public void showsIntrosWeather() {
		// The intent carries the fields IntroActivity would pass on: an address string, a
		// condition drawable id, and temperature and humidity as ints.
		MainActivity main = start(new Intent(app(), MainActivity.class).putExtra(IntroActivity.EXTRA_ADDRESS, "강원도 춘천시")
				.putExtra(IntroActivity.EXTRA_CONDITION, R.drawable.weather_snow)
				.putExtra(IntroActivity.EXTRA_TEMPERATURE, -12).putExtra(IntroActivity.EXTRA_HUMIDITY, 70));
		TextView address = main.findViewById(R.id.text_address);
		assertEquals("강원도 춘천시", address.getText().toString());
		// Robolectric's typeface shadow keeps the font description the typeface was loaded from,
		// so this compares the asset file name set on the address text.
		assertEquals("sandol_gothic_m.ttf", shadowOf(address.getTypeface()).getFontDescription().getFamilyName());
		assertEquals(R.drawable.weather_snow, image(main, R.id.image_weather));
		// A temperature of -12 is expected as the image for its absolute value, city_num12, with
		// the minus sign as a separate view made visible on the next line.
		assertEquals(drawable("city_num12"), image(main, R.id.image_location_temperature));
		assertEquals(View.VISIBLE, main.findViewById(R.id.image_minus).getVisibility());
		assertEquals(drawable("city_num70"), image(main, R.id.image_location_humidity));
	}

	@Test
	public void noWeatherHidesThePanel() {
		// Only EXTRA_HAS_WEATHER false is sent. The panel is expected to be INVISIBLE, which keeps
		// its layout space, rather than GONE.
		MainActivity main = start(new Intent(app(), MainActivity.class).putExtra(IntroActivity.EXTRA_HAS_WEATHER, false));
		assertEquals(View.INVISIBLE, main.findViewById(R.id.layout_weather).getVisibility());
	}

	@Test
	public void restoresTheLastModeAndSettings() {
		// Writes the preferences file activity.MainActivity in private mode (0) before the
		// activity exists, so its startup reads mode 2, humidity 44 and temperature 33.
		app().getSharedPreferences("activity.MainActivity", 0).edit().putInt(MainActivity.PREF_LAST_MODE, 2)
				.putInt(MainActivity.PREF_LAST_HUMIDITY, 44).putInt(MainActivity.PREF_LAST_TEMPERATURE, 33).apply();
		// An empty Intent carries no weather extras, so only the saved preferences shape what is
		// checked here.
		MainActivity main = start(new Intent());
		// Mode 2 is expected to show the humidity panel and hide the smart panel entirely (GONE).
		assertEquals(View.VISIBLE, main.findViewById(R.id.humidity).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.smart).getVisibility());
		assertEquals(drawable("control_num44"), image(main, R.id.image_humidity_control));
		assertEquals(drawable("control_num33"), image(main, R.id.image_temperature_control));
		// The info text is expected to be the info_humidity string formatted with the restored
		// value 44.
		assertEquals(text(R.string.info_humidity, 44), ((TextView) main.findViewById(R.id.text_info)).getText().toString());
	}

	@Test
	public void backAsksBeforeClosing() {
		MainActivity main = start(new Intent());
		main.onBackPressed();
		// answer waits until a showing dialog carries the dialog_finish text, then clicks its
		// positive button. The activity should be finishing only after that confirmation.
		answer(R.string.dialog_finish, DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
	}

	@Test
	public void settingsShowBatteryChargingVersionAndDial() {
		// Level 45 and charging true arrive under MainActivity's extra keys. The expected images
		// are found by name with the level appended, as setting_baterry_num45 and
		// setting_baterry_guage45.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, new Intent()
				.putExtra(MainActivity.EXTRA_BATTERY_LEVEL, 45).putExtra(MainActivity.EXTRA_CHARGING, true)).setup().get();
		assertEquals(drawable("setting_baterry_num45"), TestSupport.image((ImageView) settings.findViewById(R.id.image_battery_level)));
		assertEquals(drawable("setting_baterry_guage45"),
				TestSupport.image((ImageView) settings.findViewById(R.id.image_battery_setting_background_level)));
		assertEquals(View.VISIBLE, settings.findViewById(R.id.image_charging).getVisibility());
		assertEquals("1.0.0", ((TextView) settings.findViewById(R.id.text_version)).getText().toString());
		// Called with a null View. The activity is expected to start an intent whose data is tel:
		// followed by the settings number with every '.' removed.
		settings.callToCustomerCenter(null);
		assertEquals("tel:" + text(R.string.settings_tel_number).replace(".", ""),
				shadowOf(settings).getNextStartedActivity().getDataString());

		// A second SettingsActivity with no extras at all: the charging icon is expected to be
		// GONE.
		settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals(View.GONE, settings.findViewById(R.id.image_charging).getVisibility());
	}
}
