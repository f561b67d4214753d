package com.draravel.app.yakonh;

import com.draravel.app.yakonh.activity.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test public void opens() {
		Robolectric.buildActivity(SettingsActivity.class).setup();
		Robolectric.buildActivity(BluetoothSettingsActivity.class).setup();
		Robolectric.buildActivity(MainActivity.class).setup();
		Robolectric.buildActivity(IntroActivity.class).setup();
	}
}
