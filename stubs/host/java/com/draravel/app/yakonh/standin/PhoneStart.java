// The start: Robolectric as the phone, running the app from its launcher activity with the stand-ins
// of stubs/. Not a test (its name is outside surefire's patterns): mvn -B test -Dtest=PhoneStart
// [-Dplace=NAME of stubs/data/places.csv]. It does the host's part only: phone state, the user's
// "allow" and "OK", the location fix that Google Play services would hand over, and building what the
// app starts or binds. It prints each screen's texts, dialogs and toasts, and saves the last screen
// as target/yakonh-start.png.
package com.draravel.app.yakonh.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draravel.app.yakonh.activity.IntroActivity;
import com.draravel.app.yakonh.activity.MainActivity;
import com.draravel.app.yakonh.service.DraraVelOnHService;
import com.draravel.app.yakonh.service.FetchAddressIntentService;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneStart {

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Places.Place place = Places.byName(System.getProperty("place", "부산광역시"));
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		LocationManager locationManager = app.getSystemService(LocationManager.class);
		shadowOf(locationManager).setLocationEnabled(true);
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// Grants every permission the manifest requests before the app starts, so no permission
		// prompt appears. This differs from Android, where dangerous permissions wait for the
		// user's consent at runtime.
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DraraVelOnHService.class),
				Robolectric.setupService(DraraVelOnHService.class).onBind(null));
		YahooAndStoreServer.start();

		Activity screen = Robolectric.buildActivity(IntroActivity.class).setup().get();
		show(screen);
		boolean fixGiven = false;
		AlertDialog answered = null;
		String toast = null;
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end && !showsWeather(screen)) {
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog != answered && dialog.isShowing()) {
				System.out.println("[dialog] " + shadowOf(dialog).getMessage() + " -> OK");
				answered = dialog;
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			}
			toast = printToast(toast);
			if (!fixGiven && screen instanceof IntroActivity && ReflectionHelpers.getField(screen, "mLocationTimer") != null) {
				fixGiven = true;
				Location fix = new Location(LocationManager.NETWORK_PROVIDER);
				fix.setLatitude(place.latitude);
				fix.setLongitude(place.longitude);
				System.out.println("[location] " + place.latitude + ", " + place.longitude);
				LocationCallback callback = ReflectionHelpers.getField(screen, "mLocationCallback");
				callback.onLocationResult(LocationResult.create(Collections.singletonList(fix)));
			}
			Intent service = shadowOf(app).getNextStartedService();
			if (service != null && service.getComponent().getClassName().equals(FetchAddressIntentService.class.getName())) {
				// Runs the service's handleIntent at once on this test thread. This differs from
				// Android, where an IntentService handles each intent on its own worker thread.
				Robolectric.buildIntentService(FetchAddressIntentService.class, service).create().handleIntent();
			}
			Intent started = shadowOf(app).getNextStartedActivity();
			if (started != null && started.getComponent() != null) {
				screen = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
				shadowOf(Looper.getMainLooper()).idle();
				show(screen);
			} else if (started != null) {
				System.out.println("[outside the app] " + started);
			}
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		printToast(toast);
		show(screen);
		save(screen, "target/yakonh-start.png");
	}

	// Prints the latest toast when it is not the one printed last
	private static String printToast(String last) {
		String toast = ShadowToast.getTextOfLatestToast();
		if (toast != null && !toast.equals(last)) {
			System.out.println("[toast] " + toast);
		}
		return toast;
	}

	private static boolean showsWeather(Activity screen) {
		return screen instanceof MainActivity
				&& screen.findViewById(com.draravel.app.yakonh.R.id.layout_weather).getVisibility() == View.VISIBLE;
	}

	// Prints the screen's visible texts
	private static void show(Activity screen) {
		List<String> texts = new ArrayList<>();
		collect(screen.getWindow().getDecorView(), texts);
		System.out.println("[screen " + screen.getClass().getSimpleName() + "] " + String.join(" | ", texts));
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString().replace('\n', ' '));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	private static void save(Activity screen, String path) throws Exception {
		View root = screen.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("[saved] " + path + " (" + root.getWidth() + "x" + root.getHeight() + ")");
	}
}
