/*
 * Shows the settings screen: the battery level and charging state passed in by MainActivity, and
 * the installed version name. Its public View methods, bound from the layout, dial the support
 * number, open the homepage and close the screen.
 */
package com.draravel.app.yakonh.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.draravel.app.yakonh.R;

public class SettingsActivity extends Activity {

	private static final String TAG = SettingsActivity.class.getSimpleName();

	public void callToCustomerCenter(View view) {
		// Dots are removed before the tel: URI is built, so "1.2.3" becomes "tel:123". ACTION_VIEW
		// opens the dialer instead of placing the call.
		String telNumber = "tel:" + getString(R.string.settings_tel_number).replaceAll("\\.", "");
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(telNumber));
		startActivity(intent);
	}

	public void goBack(View view) {
		finish();
	}

	public void goHomepage(View view) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.outdoor-maker.example/"));
		startActivity(intent);
	}

	private void initializeBattery() {
		Intent intent = getIntent();
		// The level, 0 when the extra is absent, picks drawables by name suffix; for example,
		// level 40 gives setting_baterry_num40. getIdentifier returns 0 when no drawable has that
		// name.
		final int level = intent.getIntExtra(MainActivity.EXTRA_BATTERY_LEVEL, 0);
		boolean charging = intent.getBooleanExtra(MainActivity.EXTRA_CHARGING, false);

		ImageView batteryImageView = findViewById(R.id.image_battery_level);
		int imageId = getResources().getIdentifier("setting_baterry_num" + level, "drawable", getPackageName());
		batteryImageView.setImageResource(imageId);

		batteryImageView = findViewById(R.id.image_battery_setting_background_level);
		imageId = getResources().getIdentifier("setting_baterry_guage" + level, "drawable", getPackageName());
		batteryImageView.setImageResource(imageId);

		final View view = findViewById(R.id.view_battery_background);
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {

				// Scales the background bar to the battery level once its width is known
				ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
				// Example: a measured width of 300 px at level 40 becomes 120 px. The listener
				// removes itself afterwards, so the reduced width is not scaled a second time.
				layoutParams.width = view.getWidth() * level / 100;
				view.setLayoutParams(layoutParams);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				} else {
					view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			}
		});

		if (charging) {
			findViewById(R.id.image_charging).setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		initializeBattery();

		TextView version = findViewById(R.id.text_version);
		try {
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			version.setText(info.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
