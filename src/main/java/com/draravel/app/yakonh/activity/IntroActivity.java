/*
 * Runs the startup sequence that ends in MainActivity. A background task reads the store page's
 * current version and offers an update if it is newer than the installed one; otherwise it asks
 * for runtime permissions and then for location consent, which is remembered in preferences. With
 * consent and an enabled provider, the first location fix is reverse-geocoded by an intent
 * service, a WOEID is looked up for the address, and the weather for that WOEID is fetched as XML.
 * Lookup failures fall back to the last stored address and WOEID, or to the Seoul defaults.
 * MainActivity is started for a result, so returning from it closes this screen too.
 */
package com.draravel.app.yakonh.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.draravel.app.yakonh.R;
import com.draravel.app.yakonh.Util;
import com.draravel.app.yakonh.WeatherCondition;
import com.draravel.app.yakonh.network.NetworkManager;
import com.draravel.app.yakonh.service.FetchAddressIntentService;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jsoup.Jsoup;
import org.jsoup.select.Elements;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class IntroActivity extends Activity {

	/**
	 * Extras read by MainActivity. EXTRA_HAS_WEATHER is only ever put, as false, on the no-data
	 * path, and the other four are only put on the path that has weather values.
	 */
	public static final String EXTRA_ADDRESS = "com.draravel.app.yakonh.activity.extra.ADDRESS";
	public static final String EXTRA_CONDITION = "com.draravel.app.yakonh.activity.extra.CONDITION";
	public static final String EXTRA_HAS_WEATHER = "com.draravel.app.yakonh.activity.extra.HAS_WEATHER";
	public static final String EXTRA_HUMIDITY = "com.draravel.app.yakonh.activity.extra.HUMIDITY";
	public static final String EXTRA_TEMPERATURE = "com.draravel.app.yakonh.activity.extra.TEMPERATURE";

	private static final String TAG = IntroActivity.class.getSimpleName();

	/**
	 * Keys in this activity's private preferences from getPreferences. The address and WOEID are
	 * written together after a successful WOEID lookup and read back as a pair by
	 * requestWeatherWithDefault.
	 */
	private static final String PREF_LAST_LOCATION_ADDRESS = "lastLocationAddress";
	private static final String PREF_LAST_WOEID = "lastWoeid";
	/**
	 * onActivityResult uses these codes to tell a return from location settings apart from a
	 * return from MainActivity.
	 */
	private static final int REQUEST_CODE_SETTINGS = 100;
	private static final int REQUEST_CODE_MAIN = 101;
	private static final String URL_VERSION = "https://play.google.com/store/apps/details?id=";
	/**
	 * The WOEID is appended directly to this already-encoded query, which asks for Celsius units
	 * (u='c').
	 */
	private static final String URL_WEATHER = "https://query.yahooapis.com/v1/public/yql?format=xml&q=select%20*%20from%20weather.forecast%20where%20u%3D%27c%27%20and%20woeid%3D";
	private static final String URL_WOEID = "https://query.yahooapis.com/v1/public/yql?q=";
	/**
	 * Fallback address and WOEID pair, used while nothing has been stored yet.
	 */
	private static final String ADDRESS_SEOUL = "서울특별시";
	private static final String WOEID_SEOUL = "1132599";
	private static final String PREF_AGREE_LOCATION = "agreeLocation";
	/**
	 * requestWoeid fills in the address, then URL-encodes the whole statement.
	 */
	private static final String QUERY = "select * from geo.places where text=\"%s\"";

	// Offers an update from the store, otherwise continues with the permission check
	private void askUpdate() {
		// The positive button opens the store and closes this screen. The negative button and
		// cancelling the dialog both go on to checkPermissions, so startup continues when the
		// update is declined.
		Util.showDialog(this, R.string.dialog_update, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startPlayStore();
				finish();
			}
		}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				checkPermissions();
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				checkPermissions();
			}
		});
	}

	/**
	 * Built during construction with a Handler for the main thread's looper, so onReceiveResult
	 * runs on the UI thread.
	 */
	private AddressResultReceiver mReceiver = new AddressResultReceiver(new Handler());
	/**
	 * Stays null until the first fix arrives. The 5-second timer checks it to decide whether to
	 * fall back.
	 */
	private Location mLocation;
	private LocationCallback mLocationCallback;
	private FusedLocationProviderClient mLocationClient;
	private LocationRequest mLocationRequest;
	private Timer mLocationTimer;

	private String mAddress;
	private ImageView mLoadingImage;
	/**
	 * Weather values passed to MainActivity. They are zeroed when the service reports an error or
	 * the request fails.
	 */
	private int mWeatherConditionId = 0;
	private int mTemperature = 0;
	private int mHumidity = 0;

	/**
	 * Only a grant of every listed permission moves on to checkLocationAgree. On a denial, a toast
	 * lists the denied permissions and the startup flow goes no further.
	 */
	private void checkPermissions() {

		PermissionListener permissionListener = new PermissionListener() {
			@Override
			public void onPermissionGranted() {
				checkLocationAgree();
			}

			@Override
			public void onPermissionDenied(ArrayList<String> deniedPermissions) {
				Toast.makeText(IntroActivity.this, "권한 거부됨.\n" + deniedPermissions.toString(), Toast.LENGTH_SHORT).show();
			}
		};

		TedPermission.with(this)
				.setPermissionListener(permissionListener)
				.setDeniedMessage("If you reject permission,you can not use this service\n\nPlease turn on permissions at [Setting] > [Permission]")
				.setPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN)
				.check();
	}

	// 위치 정보 권한
	private void checkLocationAgree() {

		// The flag defaults to false, so the consent dialog appears until the user accepts once.
		// Declining is not stored, so the question is asked again on the next launch.
		final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		boolean agreeLocation = preferences.getBoolean(PREF_AGREE_LOCATION, false);
		if (!agreeLocation) {
			Util.showDialog(this, R.string.dialog_request_location,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Consent is saved before location starts, so later launches skip the
							// dialog.
							preferences.edit().putBoolean(PREF_AGREE_LOCATION, true).apply();
							initializeLocationService(true);
						}
					},
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							initializeLocationService(false);
						}
					}).setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							initializeLocationService(false);
						}
					});
		} else {
			initializeLocationService(true);
		}
	}

	// version check
	private void checkVersion() {
		// The task holds this activity weakly; its onPostExecute chooses between askUpdate and
		// checkPermissions.
		new VersionCheckTask(this).execute();
	}

	/**
	 * Returns true when no LocationManager is available, or when both the GPS and network
	 * providers are off. One enabled provider is enough to go ahead.
	 */
	private boolean isLocationDisabled() {
		LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (manager == null) {
			return true;
		} else {
			return !manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
					&& !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		}
	}

	/**
	 * false means the stored or default location is used. With consent but no enabled provider,
	 * the user can open settings, which onActivityResult handles, or skip straight to the stored
	 * location.
	 */
	private void initializeLocationService(boolean agreeLocation) {
		if (agreeLocation) {
			if (isLocationDisabled()) {
				Util.showDialog(this, R.string.dialog_location,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								startSettingActivity();
							}
						}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								requestWeatherWithDefault();
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						requestWeatherWithDefault();
					}
				});
			} else {
				startLocationUpdates();
			}
		} else {
			requestWeatherWithDefault();
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Providers are checked again after settings, because the user may have returned without
		// turning any on.
		if (requestCode == REQUEST_CODE_SETTINGS) {
			if (isLocationDisabled()) {
				requestWeatherWithDefault();
			} else {
				startLocationUpdates();
			}
		} else if (requestCode == REQUEST_CODE_MAIN) {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intro);

		View view = findViewById(R.id.layout_intro);
		view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		mLoadingImage = findViewById(R.id.image_loading);

		mLocationClient = LocationServices.getFusedLocationProviderClient(this);
		// Low-power updates at 1-second intervals. Only the first result is used, because the
		// callback removes updates as soon as it gets one.
		mLocationRequest = new LocationRequest();
		mLocationRequest.setInterval(1000);
		mLocationRequest.setFastestInterval(500);
		mLocationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
		mLocationCallback = new LocationCallback() {

			@Override
			public void onLocationResult(LocationResult locationResult) {
				if (locationResult == null) {
					return;
				}
				mLocation = locationResult.getLastLocation();
				// The timer is cancelled before anything else so that the fallback cannot start a
				// second weather request.
				mLocationTimer.cancel();
				stopLocationUpdate();
				startReverseGeocode(mLocation);
			}
		};

		// The version check starts the whole chain; every later step is triggered from its result.
		checkVersion();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopAnimation();
		if (mLocationTimer != null) {
			// Stops a pending fallback from firing after the activity is gone.
			mLocationTimer.cancel();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Updates are removed on both pause and stop. onResume restarts only the animation.
		stopLocationUpdate();
	}

	@Override
	protected void onResume() {
		super.onResume();
		startAnimation();
	}

	@Override
	protected void onStop() {
		super.onStop();
		stopLocationUpdate();
	}

	/**
	 * A network error opens MainActivity without data. On success, the XML is parsed: if the first
	 * title contains "error", the values are zeroed but startMainActivity still runs with the
	 * address. Otherwise temperature and code come from the first yweather:condition and humidity
	 * from yweather:atmosphere, and WeatherCondition maps the code to an image id. Any parsing or
	 * number failure goes to the catch and opens MainActivity without data.
	 */
	private void requestWeather(String woeid) {

		Log.d(TAG, "requestWeather: " + woeid);
		String url = URL_WEATHER + woeid;
		NetworkManager.request(url, "GET", null, new NetworkManager.OnResponseListener() {
			@Override
			public void onResponseError(String errorMessage) {
				Log.e(TAG, "onResponseError errorMessage = [" + errorMessage + "]");
				mWeatherConditionId = 0;
				mTemperature = 0;
				mHumidity = 0;
				startMainActivityWithNoData();
			}

			@Override
			public void onResponseSuccess(String response) {

				try {
					DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
					Document document = builder.parse(new InputSource(new StringReader(response)));

					String title = document.getElementsByTagName("title").item(0).getFirstChild().getNodeValue();
					// The check ignores case after trimming, so a title such as "Error: no
					// results" takes the zeroed branch.
					if (title.trim().toLowerCase(Locale.getDefault()).contains("error")) {
						mWeatherConditionId = 0;
						mTemperature = 0;
						mHumidity = 0;
					} else {
						Element condition = (Element) document.getElementsByTagName("yweather:condition").item(0);
						String conditionCode = condition.getAttribute("code");
						// Degrees Celsius, because of u='c' in URL_WEATHER.
						mTemperature = Integer.parseInt(condition.getAttribute("temp"));
						Element humidity = (Element) document.getElementsByTagName("yweather:atmosphere").item(0);
						mHumidity = Integer.parseInt(humidity.getAttribute("humidity"));
						mWeatherConditionId = WeatherCondition.getWeatherCondition(Integer.parseInt(conditionCode)).getImageId();
					}
					startMainActivity();

				} catch (Exception e) {
					e.printStackTrace();
					startMainActivityWithNoData();
				}
			}
		}, null);
	}

	/**
	 * Shared by every fallback path. mAddress is set to the stored address, so the place shown
	 * matches the WOEID being queried.
	 */
	private void requestWeatherWithDefault() {

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		mAddress = preferences.getString(PREF_LAST_LOCATION_ADDRESS, ADDRESS_SEOUL);
		String lastWoeid = preferences.getString(PREF_LAST_WOEID, WOEID_SEOUL);
		requestWeather(lastWoeid);
	}

	/**
	 * Success reads the first woeid element, stores the address and WOEID as the new fallback
	 * pair, then requests the weather. A network failure, or a parse failure such as a response
	 * with no woeid element, falls back to the stored pair.
	 */
	void requestWoeid(final String address) {

		String url = "";
		try {
			// The whole statement is encoded. Example: address A gives select * from geo.places
			// where text="A", in which spaces become '+' and quotes become %22, and the result is
			// appended to URL_WOEID.
			url = URLEncoder.encode(String.format(Locale.KOREA, QUERY, address), "UTF-8");
			url = URL_WOEID + url;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "requestWoeid: " + url);

		NetworkManager.request(url,
				"GET",
				"UTF-8", null, new NetworkManager.OnResponseListener() {
					@Override
					public void onResponseError(String errorMessage) {
						Log.e(TAG, "onResponseError errorMessage = [" + errorMessage + "]");
						requestWeatherWithDefault();
					}

					@Override
					public void onResponseSuccess(String response) {

						try {

							DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
							Document document = builder.parse(new InputSource(new StringReader(response)));

							String woeid = document.getElementsByTagName("woeid").item(0).getFirstChild().getNodeValue();
							SharedPreferences preferences = getPreferences(MODE_PRIVATE);
							// The pair is stored only after a WOEID has been parsed, so the stored
							// address and WOEID always belong together.
							preferences.edit().putString(PREF_LAST_LOCATION_ADDRESS, address).putString(PREF_LAST_WOEID, woeid).apply();
							requestWeather(woeid);

						} catch (Exception e) {
							e.printStackTrace();
							requestWeatherWithDefault();
						}
					}
				},
				null);
	}

	private void startAnimation() {
		Animation animation = AnimationUtils.loadAnimation(this,
				R.anim.rotate_check);
		mLoadingImage.startAnimation(animation);
	}

	private void stopAnimation() {
		mLoadingImage.clearAnimation();
	}

	/**
	 * EXTRA_HAS_WEATHER is not put here, so its absence marks this path.
	 */
	private void startMainActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra(EXTRA_ADDRESS, mAddress);
		intent.putExtra(EXTRA_CONDITION, mWeatherConditionId);
		intent.putExtra(EXTRA_HUMIDITY, mHumidity);
		intent.putExtra(EXTRA_TEMPERATURE, mTemperature);
		startActivityForResult(intent, REQUEST_CODE_MAIN);
	}

	private void startMainActivityWithNoData() {
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra(EXTRA_HAS_WEATHER, false);
		startActivityForResult(intent, REQUEST_CODE_MAIN);
	}

	/**
	 * Updates are delivered on the calling thread's looper, because the looper argument is null. A
	 * one-shot timer is armed after the request.
	 */
	private void startLocationUpdates() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			mLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, null);
		} else {
			mLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, null);
		}

		// Falls back to the stored location if no fix arrives within 5 seconds
		mLocationTimer = new Timer();
		mLocationTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Runs on the Timer's own thread, so on this path the fallback request is started
				// from there rather than from the main thread.
				if (mLocation == null) {
					stopLocationUpdate();
					requestWeatherWithDefault();
				}
			}
		}, 5000);
	}

	/**
	 * Tries the market: scheme first. If no app can handle it, the web listing built from
	 * URL_VERSION is opened instead.
	 */
	private void startPlayStore() {

		String packageName = getPackageName();
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
		} catch (ActivityNotFoundException anfe) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URL_VERSION + packageName)));
		}
	}

	/**
	 * The service receives the location and mReceiver; its result comes back through
	 * AddressResultReceiver.
	 */
	private void startReverseGeocode(Location location) {
		Intent intent = new Intent(this, FetchAddressIntentService.class);
		intent.putExtra(FetchAddressIntentService.EXTRA_RECEIVER, mReceiver);
		intent.putExtra(FetchAddressIntentService.EXTRA_LOCATION, location);
		startService(intent);
	}

	/**
	 * Opened for a result so that onActivityResult can check the providers again when the user
	 * comes back.
	 */
	private void startSettingActivity() {
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		startActivityForResult(intent, REQUEST_CODE_SETTINGS);
	}

	private class AddressResultReceiver extends ResultReceiver {

		AddressResultReceiver(Handler handler) {
			super(handler);
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			// Any code other than success uses the stored fallback. On success, the geocoded
			// address replaces mAddress and is the address stored with the WOEID.
			if (resultCode != FetchAddressIntentService.RESULT_SUCCESS) {
				requestWeatherWithDefault();
			} else {
				mAddress = resultData.getString(FetchAddressIntentService.EXTRA_DATA);
				requestWoeid(mAddress);
			}
		}
	}

	private void stopLocationUpdate() {
		// Removal is skipped while either object is still unset.
		if (mLocationClient != null && mLocationCallback != null) {
			mLocationClient.removeLocationUpdates(mLocationCallback);
		}
	}

	/**
	 * Static and holding only a weak reference, so the task does not keep a finished activity
	 * alive.
	 */
	private static class VersionCheckTask extends AsyncTask<Void, Void, Boolean> {

		private WeakReference<IntroActivity> activityWeakReference;

		VersionCheckTask(IntroActivity activity) {
			activityWeakReference = new WeakReference<>(activity);
		}

		@Override
		protected void onPostExecute(Boolean success) {

			// If the activity has already been collected, the startup flow stops here.
			if (activityWeakReference.get() == null) {
				return;
			}
			if (success) {
				try {
					PackageInfo packageInfo = activityWeakReference.get().getPackageManager().getPackageInfo(activityWeakReference.get().getPackageName(), 0);
					String version = packageInfo.versionName;
					// Compares up to three dotted parts, most significant first, and stops at the
					// first difference. Example: store 1.2.10 against installed 1.2.9 gives 1=1,
					// 2=2, then 10>9, so compare is 1 and askUpdate runs. An equal or older store
					// version goes to checkPermissions.
					String[] versionArray = version.split("\\.");
					int compare = 0;
					for (int i = 0; i < 3 && compare == 0; i++) {
						compare = Integer.compare(Integer.parseInt(storeVersionName[i]), Integer.parseInt(versionArray[i]));
					}
					if (compare <= 0) {
						activityWeakReference.get().checkPermissions();
					} else {
						activityWeakReference.get().askUpdate();
					}
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			} else {
				// When the store version could not be read, the update check is skipped.
				activityWeakReference.get().checkPermissions();
			}
		}

		/**
		 * Set by doInBackground only on the success path, and read by onPostExecute only when the
		 * result is true.
		 */
		String[] storeVersionName;

		@Override
		protected Boolean doInBackground(Void... params) {

			boolean valid;
			try {
				// Loads the English store page and finds the element whose own text contains
				// "Current Version". The version is read from the first span of that element's
				// next sibling. A network error or any missing element throws, and the task
				// returns false.
				org.jsoup.nodes.Document doc = Jsoup.connect(URL_VERSION + activityWeakReference.get().getPackageName() + "&hl=en").get();
				Elements labels = doc.getElementsContainingOwnText("Current Version");
				Elements version = labels.get(0).nextElementSibling().getElementsByTag("span");

				String text = version.get(0).text();
				storeVersionName = text.trim().split("\\.");
				valid = true;

			} catch (Exception e) {
				Log.e(TAG, "Version check response is not valid");
				valid = false;
				e.printStackTrace();
			}

			return valid;
		}
	}
}
