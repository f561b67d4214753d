/*
 * Runs the main control screen for a Bluetooth LE device. It restores the last mode and setpoints
 * from preferences, binds DraraVelOnHService, turns the service's broadcasts into on-screen state
 * and sends user changes back through the service. onCreate restores values and binds the service
 * only when BLE is present and the adapter is on. onResume registers mGattUpdateReceiver and asks
 * the service to connect to the saved address, and onPause unregisters it. A connected broadcast
 * sets mConnected, and a ready broadcast starts a polling timer. The mode tabs, the jog dial and
 * the up/down buttons share mCurrentMode, the setpoints, mCurrentDegree and the cloth readings,
 * and each checks mConnected before sending.
 */
package com.draravel.app.yakonh.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.draravel.app.yakonh.R;
import com.draravel.app.yakonh.Util;
import com.draravel.app.yakonh.service.DraraVelOnHService;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {

	private final static String TAG = MainActivity.class.getSimpleName();

	/**
	 * Name of the shared preferences file that holds the device address and the cloth temperature
	 * with its time; the other PREF_LAST_ keys are kept in the activity's own preferences.
	 */
	public static final String PREF_NAME = "yakOnH";

	public static final String PREF_DEVICE_NAME = "deviceName";
	public static final String PREF_DEVICE_ADDRESS = "deviceAddress";
	public static final String PREF_LAST_MODE = "lastMode";
	public static final String PREF_LAST_SMART_MODE = "lastSmartMode";
	public static final String PREF_LAST_TEMPERATURE = "lastTemperature";
	public static final String PREF_LAST_HUMIDITY = "lastHumidity";
	public static final String PREF_LAST_CLOTH_TEMPERATURE = "lastClothTemperature";
	public static final String PREF_LAST_CLOTH_HUMIDITY = "lastClothHumidity";
	public static final String PREF_LAST_CLOTH_TEMPERATURE_DATE = "lastClothTemperatureDate";

	/**
	 * Extra keys for the intents that open the settings screens.
	 */
	public static final String EXTRA_BATTERY_LEVEL = "com.draravel.app.yakonh.activity.extra.BATTERY_LEVEL";
	public static final String EXTRA_CHARGING = "com.draravel.app.yakonh.activity.extra.CHARGING";
	public static final String EXTRA_CONNECTED = "com.draravel.app.yakonh.activity.extra.CONNECTED";

	/**
	 * Used when no mode or smart preset has been stored yet.
	 */
	private static final int DEFAULT_MODE = MainActivity.MODE_SMART;
	private static final int DEFAULT_SMART_MODE = MainActivity.SMART_COOL;
	private static final int DEFAULT_TEMPERATURE = 20;
	private static final int DEFAULT_HUMIDITY = 30;

	/**
	 * Mode codes, saved under PREF_LAST_MODE and switched on by changeMode, updateInfo and the jog
	 * listener.
	 */
	private static final int MODE_SMART = 0;
	private static final int MODE_TEMPERATURE = 1;
	private static final int MODE_HUMIDITY = 2;

	/**
	 * Smart preset codes, sent to the device by sendSmart and received with COMMAND_SMART;
	 * setSmart(View) uses 0 for an unknown button.
	 */
	private static final int SMART_ECO = 1;
	private static final int SMART_COOL = 2;
	private static final int SMART_WARM = 3;
	private static final int SMART_POWER = 4;

	/**
	 * Inclusive setpoint ranges kept by the up/down steps; the jog spreads them over MIN_DEGREE to
	 * MAX_DEGREE, e.g. 110 degrees over 25 temperature steps is 4.4 degrees per step.
	 */
	private static final int MAX_TEMPERATURE = 40;
	private static final int MIN_TEMPERATURE = 15;

	private static final int MAX_HUMIDITY = 50;
	private static final int MIN_HUMIDITY = 10;

	/**
	 * Jog angles that the smart presets snap to. A drag angle snaps to a preset when it is within
	 * DEGREE_GAP of it, and POWER and ECO also take every angle beyond them toward the ends of the
	 * arc.
	 */
	private static final int DEGREE_POWER = 33;
	private static final int DEGREE_WARM = 72;
	private static final int DEGREE_COOL = 105;
	private static final int DEGREE_ECO = 143;
	private static final int DEGREE_GAP = 10;

	/**
	 * Reconnect attempts allowed after a disconnect before the error toast; mRetryCount is reset
	 * by each connected broadcast.
	 */
	private static final int MAX_RETRY = 5;

	/**
	 * The usable jog arc in degrees; setJogAngle clamps to it, and its span of 110 is
	 * JOG_GAP_DEGREE.
	 */
	private static final float MAX_DEGREE = 143;
	private static final float MIN_DEGREE = 33;

	/**
	 * Request codes that route results through onActivityResult.
	 */
	private static final int REQUEST_CODE_ENABLE_BT = 100;
	private static final int REQUEST_CODE_BLUETOOTH_SETTINGS = 101;

	/**
	 * Span of the jog arc, MAX_DEGREE minus MIN_DEGREE, used to scale angles to setpoints.
	 */
	private static final float JOG_GAP_DEGREE = 110;

	/**
	 * Polling period of the display timer in milliseconds, one minute.
	 */
	private static final int DISPLAY_UPDATE_INTERVAL = 60000;

	ImageButton mBluetoothButton;
	private TextView mBatteryTextView;
	private View mBatteryBackgroundView;
	private ImageView mClothTemperatureImage;
	private ImageView mClothHumidityImage;
	private TextView mAddressTextView;
	private ImageView mWeatherConditionImageView;
	private ImageView mHumidityImageView;
	private ImageView mTemperatureImageView;
	private ImageView mMinus;
	private ImageView mJog;
	private LinearLayout mTabSmartLayout;
	private LinearLayout mTabTemperatureLayout;
	private LinearLayout mTabHumidityLayout;
	private ImageView mTabSmartImageView;
	private ImageView mTabTemperatureImageView;
	private ImageView mTabHumidityImageView;
	private TextView mTabSmartTextView;
	private TextView mTabTemperatureTextView;
	private TextView mTabHumidityTextView;
	private View mSmartLayout;
	private View mTemperatureLayout;
	private View mHumidityLayout;
	private ImageButton mTemperatureUpButton;
	private ImageButton mTemperatureDownButton;
	private ImageButton mHumidityUpButton;
	private ImageButton mHumidityDownButton;
	private ImageView mTemperatureSettingImageView;
	private ImageView mHumiditySettingImageView;
	private TextView mInfoTextView;
	private TextView mSubInfoTextView;

	/**
	 * Set before a settings screen opens, so the disconnect that follows does not blink the button
	 * or show the connecting toast; cleared by the next connected broadcast or when the retries
	 * run out.
	 */
	private boolean mGoingBluetooth;
	String mBluetoothDeviceAddress;
	DraraVelOnHService mDraraVelOnHService;

	private Timer mBluetoothTimer;
	/**
	 * Drawable shown on the Bluetooth button; the blink timer thread flips it between the on and
	 * off images.
	 */
	int mCurrentBluetoothResource;

	/**
	 * Last cloth readings from the device or from preferences; -1 means unknown and selects the
	 * blank digit drawable.
	 */
	private int mClothTemperature;
	private int mClothHumidity;

	private int mCurrentMode;
	private int mCurrentSmartMode;
	private int mCurrentBatteryLevel;

	boolean mConnected = false;
	int mRetryCount = 0;

	/**
	 * Current setpoints. The jog and the buttons change them, and they are saved under
	 * PREF_LAST_TEMPERATURE and PREF_LAST_HUMIDITY only when written with save set.
	 */
	private int mCurrentSettingTemperature;
	private int mCurrentSettingHumidity;

	private Timer mDisplayTimer;

	/**
	 * Button held in a long press. It is non-null from onLongClick until the next press, and the
	 * dialogs test it to tell a hold from a single tap.
	 */
	View mLongClickView;

	/**
	 * Full width of the battery bar, captured at the first battery reading and used as the 100
	 * percent width.
	 */
	private int mInitialWidth = 0;

	/**
	 * Jog angle last drawn or snapped to; the jog listener compares against it to tell whether a
	 * smart drag changed the preset.
	 */
	private float mCurrentDegree = 0;

	/**
	 * Taken from bit 1 of the last status reply and passed to the settings screen.
	 */
	private boolean mIsCharging = false;

	/**
	 * Only these five service actions reach mGattUpdateReceiver, which is registered in onResume
	 * and unregistered in onPause.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(DraraVelOnHService.ACTION_GATT_CONNECTED);
		intentFilter.addAction(DraraVelOnHService.ACTION_GATT_DISCONNECTED);
		intentFilter.addAction(DraraVelOnHService.ACTION_DATA_AVAILABLE);
		intentFilter.addAction(DraraVelOnHService.ACTION_GATT_READY);
		intentFilter.addAction(DraraVelOnHService.ACTION_GATT_ERROR);
		return intentFilter;
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Finish if BLE is not supported on the device.
		boolean bleSupported = getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
		// The dialog finishes the activity only when it is dismissed, so the setup below still
		// runs; the service is skipped by the bleSupported test further down.
		if (!bleSupported) {
			Util.showDialog(MainActivity.this, R.string.dialog_ble_not_supported, new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialogInterface, int i) {
					finish();
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override public void onCancel(DialogInterface dialogInterface) {
					finish();
				}
			});
		}

		mBluetoothButton = findViewById(R.id.button_bluetooth);

		mBatteryTextView = findViewById(R.id.text_battery);
		mBatteryBackgroundView = findViewById(R.id.view_battery_background);

		mClothTemperatureImage = findViewById(R.id.image_cloth_temperature);
		mClothHumidityImage = findViewById(R.id.image_cloth_humidity);

		mAddressTextView = findViewById(R.id.text_address);
		mWeatherConditionImageView = findViewById(R.id.image_weather);
		mHumidityImageView = findViewById(R.id.image_location_humidity);
		mTemperatureImageView = findViewById(R.id.image_location_temperature);

		mMinus = findViewById(R.id.image_minus);
		mJog = findViewById(R.id.jog);

		mTabSmartLayout = findViewById(R.id.tab_smart_layout);
		mTabTemperatureLayout = findViewById(R.id.tab_temperature_layout);
		mTabHumidityLayout = findViewById(R.id.tab_humidity_layout);

		mTabSmartImageView = findViewById(R.id.tab_smart_image);
		mTabTemperatureImageView = findViewById(R.id.tab_temperature_image);
		mTabHumidityImageView = findViewById(R.id.tab_humidity_image);

		mTabSmartTextView = findViewById(R.id.tab_smart_text);
		mTabTemperatureTextView = findViewById(R.id.tab_temperature_text);
		mTabHumidityTextView = findViewById(R.id.tab_humidity_text);

		mSmartLayout = findViewById(R.id.smart);
		mTemperatureLayout = findViewById(R.id.temperature);
		mHumidityLayout = findViewById(R.id.humidity);

		mTemperatureUpButton = findViewById(R.id.button_temperature_up);
		mTemperatureDownButton = findViewById(R.id.button_temperature_down);
		mHumidityUpButton = findViewById(R.id.button_humidity_up);
		mHumidityDownButton = findViewById(R.id.button_humidity_down);

		mTemperatureSettingImageView = findViewById(R.id.image_temperature_control);
		mHumiditySettingImageView = findViewById(R.id.image_humidity_control);

		mInfoTextView = findViewById(R.id.text_info);
		mSubInfoTextView = findViewById(R.id.text_info_sub);

		// Restores state before any connection exists, so changeMode and the jog have values to
		// draw; mConnected is still false here, so nothing is sent to the device.
		initializeLastValue();
		initializeJogView();
		initializeWeather();
		initializeUpDownButton();

		// When the adapter is off, checkBluetoothPowerStatus has already launched the enable
		// request, and onActivityResult starts the service after the user answers.
		if (bleSupported && checkBluetoothPowerStatus()) {
			initializeService();
		}
	}

	@Override protected void onDestroy() {
		super.onDestroy();
		// Disconnects and unbinds only when a service was obtained. Clearing the field lets the
		// delayed reconnect task see that the activity is gone.
		if (mDraraVelOnHService != null) {
			mDraraVelOnHService.disconnect();
			unbindService(mServiceConnection);
		}
		mDraraVelOnHService = null;
	}

	@Override protected void onPause() {
		super.onPause();
		// Passing mGoingBluetooth leaves the button drawn as on when leaving for a settings
		// screen, and as off otherwise.
		unregisterReceiver(mGattUpdateReceiver);
		stopBlinkingBluetoothButton(mGoingBluetooth);
		stopDisplayCountDownTimer();
	}

	@Override protected void onResume() {
		super.onResume();
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		// Reconnects to the saved address on every resume. When no service or address is present
		// yet, the button blinks until a connected broadcast stops it.
		if (mDraraVelOnHService != null && mBluetoothDeviceAddress != null) {
			final boolean result = mDraraVelOnHService.connect(mBluetoothDeviceAddress);
			if (result) {
				// Connection success
				if (mConnected) {
					// First of all, stop blinking
					stopBlinkingBluetoothButton(true);

					// Already connected: show the button steadily and restart the polling that
					// onPause stopped.
					startDisplayCountDownTimer();
				} else {
					// Not connected yet: blink and keep polling off; the connected and ready
					// broadcasts reverse both.
					startBlinkingBluetoothButton();
					stopDisplayCountDownTimer();
				}

			} else {
				// Connection failed
				startBlinkingBluetoothButton();
				// Prompts to enable the adapter when it is off; the boolean result is not used
				// here.
				checkBluetoothPowerStatus();
			}
		} else {
			// Service hasn't been ready
			startBlinkingBluetoothButton();
		}
	}

	/**
	 * Reads the saved device address and binds the service; the connection callback then connects
	 * to that address.
	 */
	private void initializeService() {
		mBluetoothDeviceAddress = getBluetoothDeviceAddress();
		if (mBluetoothDeviceAddress != null) {
			if (mDraraVelOnHService == null) {
				Intent gattServiceIntent = new Intent(this, DraraVelOnHService.class);
				bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
			} else {
				unbindService(mServiceConnection);
				Intent gattServiceIntent = new Intent(this, DraraVelOnHService.class);
				bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
			}
		} else {
			// No bluetooth device address saved
			Util.showToast(this, R.string.toast_connect_bluetooth_first);
			startBlinkingBluetoothButton();
		}
	}

	/**
	 * Returns true when the adapter is on. Otherwise it starts the system enable request and
	 * returns false, so a false result means waiting for onActivityResult.
	 */
	private boolean checkBluetoothPowerStatus() {
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
		BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
		if (!bluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_CODE_ENABLE_BT);
			return false;
		}
		return true;
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Refusing to enable Bluetooth closes the screen; returning from the Bluetooth settings
		// screen rebinds, so a newly saved address is used.
		if (requestCode == REQUEST_CODE_ENABLE_BT) {
			if (resultCode == Activity.RESULT_OK) {
				initializeService();
			} else if (resultCode == Activity.RESULT_CANCELED) {
				finish();
				Util.showToast(this, R.string.toast_turn_bluetooth_on);
			}
		} else if (requestCode == REQUEST_CODE_BLUETOOTH_SETTINGS) {
			initializeService();
		}
	}

	/**
	 * Shows the weather passed in by IntroActivity. A missing has-weather flag counts as true, and
	 * missing numbers default to 0.
	 */
	private void initializeWeather() {
		Intent intent = getIntent();
		boolean hasWeatherInfo = intent.getBooleanExtra(IntroActivity.EXTRA_HAS_WEATHER, true);
		if (hasWeatherInfo) {
			String address = intent.getStringExtra(IntroActivity.EXTRA_ADDRESS);
			int temperature = intent.getIntExtra(IntroActivity.EXTRA_TEMPERATURE, 0);
			int humidity = intent.getIntExtra(IntroActivity.EXTRA_HUMIDITY, 0);
			// The condition extra is used directly as a drawable resource id by
			// setWeatherCondition.
			int condition = intent.getIntExtra(IntroActivity.EXTRA_CONDITION, 0);
			setAddress(address);
			setLocationTemperature(temperature);
			setLocationHumidity(humidity);
			setWeatherCondition(condition);
		} else {
			findViewById(R.id.layout_weather).setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Turns drags on the dial into setpoint or preset changes. Moves update only the screen and
	 * the unsaved value, and the release commits the value or asks for confirmation.
	 */
	private void initializeJogView() {
		findViewById(R.id.jog).setOnTouchListener(new View.OnTouchListener() {
			// Per-gesture state: the value from the last valid move (-1 when none), the degree at
			// touch-down, and the setpoint at touch-down, which a cancel restores.
			private int mmChangedValue = -1;
			private int mmInitializeValue = -1;
			private int mmBeforeValue = 0;

			// Angle of the touch point around the view center, or -1 outside the usable ring
			float getDegree(View v, float x, float y) {
				// Only the right half of the view counts, and only a ring at least 120 dp from the
				// center; e.g. on a 3.0 density screen a touch must be at least 360 px from the
				// center.
				int pivotX = v.getWidth() / 2;
				int pivotY = v.getHeight() / 2;
				float dpDistance = 0;
				x -= pivotX;
				y -= pivotY;
				if (x < 0 && y < 0) {
					return -1;
				} else if (x < 0 && y > 0) {
					return -1;
				} else {
					dpDistance = (float) Math.sqrt(x * x + y * y) / Resources.getSystem().getDisplayMetrics().density;
					if (dpDistance < 120) {
						return -1;
					}
				}
				// For positive x, atan(y/x) runs from -90 to 90, so the result runs from 0 at the
				// top through 90 at the right to 180 at the bottom; e.g. x = 100, y = 100 gives 45
				// + 90 = 135.
				return (float) ((Math.atan(y / x) * 180 / Math.PI) + 90);
			}

			@Override public boolean onTouch(View view, MotionEvent event) {
				// When not connected, the touch is not consumed and nothing changes.
				if (mConnected) {
					float degree = getDegree(view, event.getX(), event.getY());
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							if (degree >= 0) {
								// The touch-down point is applied at once, so a tap without a move
								// can also change the value.
								mmInitializeValue = (int) mCurrentDegree;
								switch (mCurrentMode) {
									case MODE_TEMPERATURE:
										mmBeforeValue = mCurrentSettingTemperature;
										break;
									case MODE_HUMIDITY:
										mmBeforeValue = mCurrentSettingHumidity;
										break;
								}
								Log.d(TAG, "ACTION_DOWN mmInitializeValue = " + mmInitializeValue);
								mmChangedValue = setJogAngle(degree, mCurrentMode);
							}
							return true;
						case MotionEvent.ACTION_UP:
							// Commits only when a move produced a value that differs from the
							// starting one: the degree in smart mode, the setting in temperature
							// and humidity modes.
							if (mmChangedValue != -1 && mmChangedValue != (mCurrentMode == MODE_SMART ? mmInitializeValue : mmBeforeValue)) {
								// Smart mode sends the preset right away. Temperature and humidity
								// first ask for confirmation when the new value is past the cloth
								// reading.
								switch (mCurrentMode) {
									case MODE_SMART:
										// mmChangedValue holds a snapped degree here, e.g. 72 maps
										// to SMART_WARM. setJogAngle has already checked the radio
										// button and rotated the jog.
										int mode = getModeInDegree(mmChangedValue);
										sendSmart((byte) mode);
										updateInfo(MODE_SMART);
										break;
									case MODE_TEMPERATURE:
										if (mDraraVelOnHService != null && mConnected) {
											// During the drag, setJogAngle already moved
											// mCurrentSettingTemperature without saving it.
											// Confirming sends and saves that value; cancelling
											// redraws and saves mmBeforeValue.
											int settingTemperature = mCurrentSettingTemperature;
											if (settingTemperature < mClothTemperature) {
												Util.showDialog(MainActivity.this, getString(R.string.toast_lower_than_cloth_temperature, settingTemperature),
														new DialogInterface.OnClickListener() {
															@Override public void onClick(DialogInterface dialog, int which) {
																mDraraVelOnHService.setTemperature(mCurrentSettingTemperature);
																setSettingTemperature(mCurrentSettingTemperature, true);
																updateInfo(MODE_TEMPERATURE);
															}
														}, new DialogInterface.OnClickListener() {
															@Override public void onClick(DialogInterface dialog, int which) {
																setJogImage(mmBeforeValue, MODE_TEMPERATURE);
																setSettingTemperature(mmBeforeValue, true);
																updateInfo(MODE_TEMPERATURE);
															}
														});
											} else {
												mDraraVelOnHService.setTemperature(mCurrentSettingTemperature);
												setSettingTemperature(mCurrentSettingTemperature, true);
												updateInfo(MODE_TEMPERATURE);
											}
										}
										break;
									case MODE_HUMIDITY:
										if (mDraraVelOnHService != null && mConnected) {
											int settingHumidity = mCurrentSettingHumidity;
											// Humidity asks when the setting is above the cloth
											// reading; with an unknown cloth reading of -1, every
											// setting from 10 up asks.
											if (settingHumidity > mClothHumidity) {
												Util.showDialog(MainActivity.this, getString(R.string.toast_lower_than_cloth_humidity, settingHumidity),
														new DialogInterface.OnClickListener() {
															@Override public void onClick(DialogInterface dialog, int which) {
																mDraraVelOnHService.setHumidity(mCurrentSettingHumidity);
																setSettingHumidity(mCurrentSettingHumidity, true);
																updateInfo(MODE_HUMIDITY);
															}
														}, new DialogInterface.OnClickListener() {
															@Override public void onClick(DialogInterface dialog, int which) {
																setJogImage(mmBeforeValue, MODE_HUMIDITY);
																setSettingHumidity(mmBeforeValue, true);
																updateInfo(MODE_HUMIDITY);
															}
														});
											} else {
												mDraraVelOnHService.setHumidity(mCurrentSettingHumidity);
												setSettingHumidity(mCurrentSettingHumidity, true);
												updateInfo(MODE_HUMIDITY);
											}
										}
										break;
								}
							}
							// Reset so the next gesture does not reuse a value from this one.
							mmChangedValue = -1;
							return true;
						case MotionEvent.ACTION_MOVE:
							// Only moves inside the usable ring count. A -1 from setJogAngle,
							// which is a gap between presets or an unchanged preset, keeps the
							// last valid value.
							if (degree >= 0) {
								int value = setJogAngle(degree, mCurrentMode);
								if (value != -1) {
									mmChangedValue = value;
								}
							}
							return true;
					}
				}
				return false;
			}
		});
	}

	/**
	 * Restores mode, preset, cloth readings and setpoints. Cloth temperature is read from the
	 * PREF_NAME file and the rest from the activity's own preferences, matching where each setter
	 * writes.
	 */
	private void initializeLastValue() {
		SharedPreferences preference = getPreferences(MODE_PRIVATE);
		mCurrentMode = preference.getInt(PREF_LAST_MODE, DEFAULT_MODE);
		mCurrentSmartMode = preference.getInt(PREF_LAST_SMART_MODE, DEFAULT_SMART_MODE);
		int clothTemperature = getSharedPreferences(PREF_NAME, MODE_PRIVATE).getInt(PREF_LAST_CLOTH_TEMPERATURE, -1);
		setClothTemperature(clothTemperature);
		int clothHumidity = preference.getInt(PREF_LAST_CLOTH_HUMIDITY, -1);
		setClothHumidity(clothHumidity);
		int lastTemperature = preference.getInt(PREF_LAST_TEMPERATURE, DEFAULT_TEMPERATURE);
		// Passing false avoids writing back the value just read.
		setSettingTemperature(lastTemperature, false);
		int lastHumidity = preference.getInt(PREF_LAST_HUMIDITY, DEFAULT_HUMIDITY);
		setSettingHumidity(lastHumidity, false);
		// Called last, so the mode's panel and jog are drawn from the restored setpoints.
		changeMode(mCurrentMode);
	}

	private void initializeUpDownButton() {
		// Ticks every 100 ms for up to 100 s, one unit per tick, so a 2 s hold moves about 20
		// steps until a range limit stops it. The ticks step with write false, so the held value
		// changes on screen without being saved or sent.
		final CountDownTimer timer = new CountDownTimer(100000, 100) {
			@Override public void onTick(long millisUntilFinished) {
				// mLongClickView is set in onLongClick before the timer starts, so it is not null
				// when this runs.
				int id = mLongClickView.getId();
				if (id == R.id.button_temperature_up) {
					increaseTemperature(false);
				} else if (id == R.id.button_temperature_down) {
					decreaseTemperature(false);
				} else if (id == R.id.button_humidity_up) {
					increaseHumidity(false);
				} else if (id == R.id.button_humidity_down) {
					decreaseHumidity(false);
				}
			}

			@Override public void onFinish() {
			}
		};

		View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

			// Records the setpoint before the hold, so a cancel in the confirmation dialog can
			// restore it.
			@Override public boolean onLongClick(View v) {
				mLongClickView = v;
				switch (v.getId()) {
					case R.id.button_humidity_down:
					case R.id.button_humidity_up:
						mLongClickStartValue = mCurrentSettingHumidity;
						break;
					case R.id.button_temperature_down:
					case R.id.button_temperature_up:
						mLongClickStartValue = mCurrentSettingTemperature;
						break;
				}
				Log.d(TAG, "onLongClick mLongClickStartValue = " + mLongClickStartValue);
				timer.start();
				// Returning false leaves the long press unconsumed; the release is handled by the
				// touch listener below.
				return false;
			}
		};

		View.OnTouchListener touchListener = new View.OnTouchListener() {

			@Override public boolean onTouch(View v, MotionEvent ev) {
				// Each press starts without the last hold, so a later tap undoes only its own step.
				if (ev.getAction() == MotionEvent.ACTION_DOWN) {
					timer.cancel();
					mLongClickView = null;
				}
				// Consuming the release keeps the view's own touch handling from running, so the
				// click and the pressed-state reset are done here. The click takes one more saved
				// step and sends the result.
				if (ev.getAction() == MotionEvent.ACTION_UP) {
					if (mLongClickView != null) {
						timer.cancel();
						v.performClick();
						v.setPressed(false);
						updateInfo(mCurrentMode);
						return true;
					}
				}
				return false;
			}
		};

		mTemperatureUpButton.setOnLongClickListener(longClickListener);
		mTemperatureUpButton.setOnTouchListener(touchListener);
		mTemperatureDownButton.setOnLongClickListener(longClickListener);
		mTemperatureDownButton.setOnTouchListener(touchListener);
		mHumidityUpButton.setOnLongClickListener(longClickListener);
		mHumidityUpButton.setOnTouchListener(touchListener);
		mHumidityDownButton.setOnLongClickListener(longClickListener);
		mHumidityDownButton.setOnTouchListener(touchListener);

		// A tap steps and saves the setpoint, then sends it or, when it is below the cloth
		// temperature, asks first; e.g. cloth 30 and setting 29 opens the dialog, while an unknown
		// cloth reading of -1 never does. setCancelable(false) leaves only the two buttons to
		// close the dialog.
		mTemperatureUpButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if (mConnected) {
					if (increaseTemperature(true)) {
						int settingTemperature = mCurrentSettingTemperature;
						if (settingTemperature < mClothTemperature) {
							Util.showDialog(MainActivity.this, getString(R.string.toast_lower_than_cloth_temperature, settingTemperature),
									new DialogInterface.OnClickListener() {
										@Override public void onClick(DialogInterface dialog, int which) {
											mDraraVelOnHService.setTemperature(mCurrentSettingTemperature);
											setSettingTemperature(mCurrentSettingTemperature, true);
										}
									}, new DialogInterface.OnClickListener() {
										@Override public void onClick(DialogInterface dialog, int which) {
											// After a hold, cancel restores and sends the value
											// from before the hold. After a single tap, it steps
											// back one unit with decreaseTemperature, which saves
											// and redraws but sends nothing itself.
											if (mLongClickView != null) {
												setJogImage(mLongClickStartValue, MODE_TEMPERATURE);
												setSettingTemperature(mLongClickStartValue, true);
												mDraraVelOnHService.setTemperature(mLongClickStartValue);
												mCurrentSettingTemperature = mLongClickStartValue;
												mLongClickView = null;
												updateInfo(MODE_TEMPERATURE);
											} else {
												decreaseTemperature(true);
											}
										}
									}).setCancelable(false);
						} else {
							mDraraVelOnHService.setTemperature(mCurrentSettingTemperature);
						}
					} else {
						Util.showToast(MainActivity.this, getString(R.string.toast_max_temperature, MAX_TEMPERATURE));
						int settingTemperature = mCurrentSettingTemperature;
						if (settingTemperature < mClothTemperature) {
							Util.showDialog(MainActivity.this, getString(R.string.toast_lower_than_cloth_temperature, settingTemperature),
									new DialogInterface.OnClickListener() {
										@Override public void onClick(DialogInterface dialog, int which) {
											mDraraVelOnHService.setTemperature(mCurrentSettingTemperature);
											setSettingTemperature(mCurrentSettingTemperature, true);
										}
									}, new DialogInterface.OnClickListener() {
										@Override public void onClick(DialogInterface dialog, int which) {
											if (mLongClickView != null) {
												setJogImage(mLongClickStartValue, MODE_TEMPERATURE);
												setSettingTemperature(mLongClickStartValue, true);
												mDraraVelOnHService.setTemperature(mLongClickStartValue);
												mCurrentSettingTemperature = mLongClickStartValue;
												mLongClickView = null;
												updateInfo(MODE_TEMPERATURE);
											} else {
												decreaseTemperature(true);
											}
										}
									}).setCancelable(false);
						} else {
							mDraraVelOnHService.setTemperature(mCurrentSettingTemperature);
						}
					}
				} else {
					Util.showToast(MainActivity.this, R.string.toast_connect_bluetooth_first);
				}
			}
		});

		// Mirrors the up button with the directions swapped, so a cancel after a single tap steps
		// back up.
		mTemperatureDownButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if (mConnected) {
					if (decreaseTemperature(true)) {
						int settingTemperature = mCurrentSettingTemperature;
						if (settingTemperature < mClothTemperature) {
							Util.showDialog(MainActivity.this, getString(R.string.toast_lower_than_cloth_temperature, settingTemperature),
									new DialogInterface.OnClickListener() {
										@Override public void onClick(DialogInterface dialog, int which) {
											mDraraVelOnHService.setTemperature(mCurrentSettingTemperature);
											setSettingTemperature(mCurrentSettingTemperature, true);
										}
									}, new DialogInterface.OnClickListener() {
										@Override public void onClick(DialogInterface dialog, int which) {
											if (mLongClickView != null) {
												setJogImage(mLongClickStartValue, MODE_TEMPERATURE);
												setSettingTemperature(mLongClickStartValue, true);
												mDraraVelOnHService.setTemperature(mLongClickStartValue);
												mCurrentSettingTemperature = mLongClickStartValue;
												mLongClickView = null;
												updateInfo(MODE_TEMPERATURE);
											} else {
												increaseTemperature(true);
											}
										}
									}).setCancelable(false);
						} else {
							mDraraVelOnHService.setTemperature(mCurrentSettingTemperature);
						}
					} else {
						Util.showToast(MainActivity.this, getString(R.string.toast_min_temperature, MIN_TEMPERATURE));
						int settingTemperature = mCurrentSettingTemperature;
						if (settingTemperature < mClothTemperature) {
							Util.showDialog(MainActivity.this, getString(R.string.toast_lower_than_cloth_temperature, settingTemperature),
									new DialogInterface.OnClickListener() {
										@Override public void onClick(DialogInterface dialog, int which) {
											mDraraVelOnHService.setTemperature(mCurrentSettingTemperature);
											setSettingTemperature(mCurrentSettingTemperature, true);
										}
									}, new DialogInterface.OnClickListener() {
										@Override public void onClick(DialogInterface dialog, int which) {
											if (mLongClickView != null) {
												setJogImage(mLongClickStartValue, MODE_TEMPERATURE);
												setSettingTemperature(mLongClickStartValue, true);
												mDraraVelOnHService.setTemperature(mLongClickStartValue);
												mCurrentSettingTemperature = mLongClickStartValue;
												mLongClickView = null;
												updateInfo(MODE_TEMPERATURE);
											} else {
												increaseTemperature(true);
											}
										}
									}).setCancelable(false);
						} else {
							mDraraVelOnHService.setTemperature(mCurrentSettingTemperature);
						}
					}
				} else {
					Util.showToast(MainActivity.this, R.string.toast_connect_bluetooth_first);
				}
			}
		});

		// Humidity version of the up button; the dialog opens when the setting is above the cloth
		// humidity rather than below it.
		mHumidityUpButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if (mConnected) {
					if (increaseHumidity(true)) {
						int settingHumidity = mCurrentSettingHumidity;
						if (settingHumidity > mClothHumidity) {
							Util.showDialog(MainActivity.this, getString(R.string.toast_lower_than_cloth_humidity, settingHumidity),
									new DialogInterface.OnClickListener() {
										@Override public void onClick(DialogInterface dialog, int which) {
											mDraraVelOnHService.setHumidity(mCurrentSettingHumidity);
											setSettingHumidity(mCurrentSettingHumidity, true);
										}
									}, new DialogInterface.OnClickListener() {
										@Override public void onClick(DialogInterface dialog, int which) {
											if (mLongClickView != null) {
												setJogImage(mLongClickStartValue, MODE_HUMIDITY);
												setSettingHumidity(mLongClickStartValue, true);
												mDraraVelOnHService.setHumidity(mLongClickStartValue);
												mCurrentSettingHumidity = mLongClickStartValue;
												mLongClickView = null;
												updateInfo(MODE_HUMIDITY);
											} else {
												decreaseHumidity(true);
											}
										}
									}).setCancelable(false);
						} else {
							mDraraVelOnHService.setHumidity(mCurrentSettingHumidity);
						}
					} else {
						Util.showToast(MainActivity.this, getString(R.string.toast_max_humidity, MAX_HUMIDITY));
						int settingHumidity = mCurrentSettingHumidity;
						if (settingHumidity > mClothHumidity) {
							Util.showDialog(MainActivity.this, getString(R.string.toast_lower_than_cloth_humidity, settingHumidity),
									new DialogInterface.OnClickListener() {
										@Override public void onClick(DialogInterface dialog, int which) {
											mDraraVelOnHService.setHumidity(mCurrentSettingHumidity);
											setSettingHumidity(mCurrentSettingHumidity, true);
										}
									}, new DialogInterface.OnClickListener() {
										@Override public void onClick(DialogInterface dialog, int which) {
											if (mLongClickView != null) {
												setJogImage(mLongClickStartValue, MODE_HUMIDITY);
												setSettingHumidity(mLongClickStartValue, true);
												mDraraVelOnHService.setHumidity(mLongClickStartValue);
												mCurrentSettingHumidity = mLongClickStartValue;
												mLongClickView = null;
												updateInfo(MODE_HUMIDITY);
											} else {
												decreaseHumidity(true);
											}
										}
									}).setCancelable(false);
						} else {
							mDraraVelOnHService.setHumidity(mCurrentSettingHumidity);
						}
					}
				} else {
					Util.showToast(MainActivity.this, R.string.toast_connect_bluetooth_first);
				}
			}
		});

		// Mirror of the humidity up button; a cancel after a single tap steps back up.
		mHumidityDownButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if (mConnected) {
					if (decreaseHumidity(true)) {
						int settingHumidity = mCurrentSettingHumidity;
						if (settingHumidity > mClothHumidity) {
							Util.showDialog(MainActivity.this, getString(R.string.toast_lower_than_cloth_humidity, settingHumidity),
									new DialogInterface.OnClickListener() {
										@Override public void onClick(DialogInterface dialog, int which) {
											mDraraVelOnHService.setHumidity(mCurrentSettingHumidity);
											setSettingHumidity(mCurrentSettingHumidity, true);
										}
									}, new DialogInterface.OnClickListener() {
										@Override public void onClick(DialogInterface dialog, int which) {
											if (mLongClickView != null) {
												setJogImage(mLongClickStartValue, MODE_HUMIDITY);
												setSettingHumidity(mLongClickStartValue, true);
												mDraraVelOnHService.setHumidity(mLongClickStartValue);
												mCurrentSettingHumidity = mLongClickStartValue;
												mLongClickView = null;
												updateInfo(MODE_HUMIDITY);
											} else {
												increaseHumidity(true);
											}
										}
									}).setCancelable(false);
						} else {
							mDraraVelOnHService.setHumidity(mCurrentSettingHumidity);
						}
					} else {
						Util.showToast(MainActivity.this, getString(R.string.toast_min_humidity, MIN_HUMIDITY));
						int settingHumidity = mCurrentSettingHumidity;
						if (settingHumidity > mClothHumidity) {
							Util.showDialog(MainActivity.this, getString(R.string.toast_lower_than_cloth_humidity, settingHumidity),
									new DialogInterface.OnClickListener() {
										@Override public void onClick(DialogInterface dialog, int which) {
											setSettingHumidity(mCurrentSettingHumidity, true);
											mDraraVelOnHService.setHumidity(mCurrentSettingHumidity);
										}
									}, new DialogInterface.OnClickListener() {
										@Override public void onClick(DialogInterface dialog, int which) {
											if (mLongClickView != null) {
												setJogImage(mLongClickStartValue, MODE_HUMIDITY);
												setSettingHumidity(mLongClickStartValue, true);
												mDraraVelOnHService.setHumidity(mLongClickStartValue);
												mCurrentSettingHumidity = mLongClickStartValue;
												mLongClickView = null;
												updateInfo(MODE_HUMIDITY);
											} else {
												increaseHumidity(true);
											}
										}
									}).setCancelable(false);
						} else {
							mDraraVelOnHService.setHumidity(mCurrentSettingHumidity);
						}
					}
				} else {
					Util.showToast(MainActivity.this, R.string.toast_connect_bluetooth_first);
				}
			}
		});
	}

	/**
	 * Disconnects before opening the device list. mGoingBluetooth keeps the resulting disconnect
	 * broadcast from blinking the button or showing the connecting toast, and the result rebinds
	 * through onActivityResult.
	 */
	public void goBluetoothSettings(View view) {
		mGoingBluetooth = true;
		if (mDraraVelOnHService != null) {
			mDraraVelOnHService.disconnect();
		}
		Intent intent = new Intent(this, BluetoothSettingsActivity.class);
		intent.putExtra(EXTRA_CONNECTED, mConnected);
		startActivityForResult(intent, REQUEST_CODE_BLUETOOTH_SETTINGS);
	}

	/**
	 * Passes the last battery level and charging flag. mGoingBluetooth is also set, which
	 * suppresses the next connected toast.
	 */
	public void goSettings(View view) {
		mGoingBluetooth = true;
		Intent intent = new Intent(this, SettingsActivity.class);
		intent.putExtra(EXTRA_BATTERY_LEVEL, mCurrentBatteryLevel);
		intent.putExtra(EXTRA_CHARGING, mIsCharging);
		startActivity(intent);
	}

	/**
	 * Handles the preset radio buttons; an unknown id becomes 0, which setSmart(int) draws as
	 * cool.
	 */
	public void setSmart(View view) {
		if (mConnected) {
			int mode;
			switch (view.getId()) {
				case R.id.toggle_cool:
					mode = SMART_COOL;
					break;
				case R.id.toggle_eco:
					mode = SMART_ECO;
					break;
				case R.id.toggle_warm:
					mode = SMART_WARM;
					break;
				case R.id.toggle_power:
					mode = SMART_POWER;
					break;
				default:
					mode = 0;
			}
			// setSmart updates the UI and preferences; sendSmart sends the mode to the device. Both
			// are needed.
			setSmart(mode);
			sendSmart((byte) mode);
		} else {
			setSmart(mCurrentSmartMode);
			Util.showToast(MainActivity.this, R.string.toast_connect_bluetooth_first);
		}
	}

	/**
	 * Stores the preset only when it is actually sent; the screen is not redrawn here.
	 */
	private void sendSmart(byte mode) {
		if (mConnected) {
			mCurrentSmartMode = mode;
			mDraraVelOnHService.setSmart(mode);
		}
	}

	/**
	 * Back asks for confirmation first; confirming runs the default back handling.
	 */
	@Override public void onBackPressed() {
		TextView messageView = Util.showDialog(this, R.string.dialog_finish, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				MainActivity.super.onBackPressed();
			}
		}, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
			}
		}).findViewById(android.R.id.message);
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) messageView.getLayoutParams();
		// Converts 8 dp to pixels; e.g. density 2.5 gives 20.
		params.topMargin = (int) (8 * getResources().getDisplayMetrics().density);
		messageView.setLayoutParams(params);
	}

	/**
	 * Returns bit offset of b as 0 or 1, counting from the lowest bit; e.g. b = 20 (binary 10100)
	 * gives 1 at offsets 2 and 4.
	 */
	public int getBit(byte b, int offset) {
		return ((b >> offset) & 1);
	}

	/**
	 * Steps the temperature down by one while it stays at or above MIN_TEMPERATURE, then redraws
	 * the number, info text and jog. At the limit it returns false and changes nothing. write
	 * controls only saving to preferences, and callers do the sending.
	 */
	private boolean decreaseTemperature(boolean write) {
		int result = mCurrentSettingTemperature - 1;
		if (result >= MIN_TEMPERATURE) {
			setSettingTemperature(mCurrentSettingTemperature - 1, write);
			updateInfo(MODE_TEMPERATURE);
			setJogImage(mCurrentSettingTemperature, MODE_TEMPERATURE);
			return true;
		}
		return false;
	}

	/**
	 * Upper-limit counterpart; e.g. at 40 the result would be 41, so it returns false.
	 */
	private boolean increaseTemperature(boolean write) {
		int result = mCurrentSettingTemperature + 1;
		if (result <= MAX_TEMPERATURE) {
			setSettingTemperature(mCurrentSettingTemperature + 1, write);
			updateInfo(MODE_TEMPERATURE);
			setJogImage(mCurrentSettingTemperature, MODE_TEMPERATURE);
			return true;
		}
		return false;
	}

	/**
	 * Humidity version, with a floor of MIN_HUMIDITY.
	 */
	private boolean decreaseHumidity(boolean write) {
		int result = mCurrentSettingHumidity - 1;
		if (result >= MIN_HUMIDITY) {
			setSettingHumidity(mCurrentSettingHumidity - 1, write);
			updateInfo(MODE_HUMIDITY);
			setJogImage(mCurrentSettingHumidity, MODE_HUMIDITY);
			return true;
		}
		return false;
	}

	/**
	 * Humidity version, with a ceiling of MAX_HUMIDITY.
	 */
	private boolean increaseHumidity(boolean write) {
		int result = mCurrentSettingHumidity + 1;
		if (result <= MAX_HUMIDITY) {
			setSettingHumidity(mCurrentSettingHumidity + 1, write);
			updateInfo(MODE_HUMIDITY);
			setJogImage(mCurrentSettingHumidity, MODE_HUMIDITY);
			return true;
		}
		return false;
	}

	/**
	 * Runs on the main thread for each service broadcast, and it is the only place mConnected
	 * changes after start-up.
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (DraraVelOnHService.ACTION_GATT_CONNECTED.equals(action)) {
				// Resets the retry budget. It shows the connected toast unless the user is
				// returning from a settings screen, in which case the flag is cleared here
				// instead.
				mConnected = true;
				stopBlinkingBluetoothButton(true);
				mRetryCount = 0;
				if (!mGoingBluetooth) {
					Util.showToast(MainActivity.this, R.string.toast_connected);
				} else {
					mGoingBluetooth = false;
				}
			} else if (DraraVelOnHService.ACTION_GATT_DISCONNECTED.equals(action)) {
				mConnected = false;
				Log.d(TAG, "onReceive mGoingBluetooth = " + mGoingBluetooth);
				if (!mGoingBluetooth) {
					startBlinkingBluetoothButton();
				} else {
					stopBlinkingBluetoothButton(true);
				}

				// When the adapter is off, this launches the enable request instead of retrying.
				if(checkBluetoothPowerStatus()){
					// E.g. with MAX_RETRY 5, five disconnects in a row schedule five reconnects
					// and the sixth shows the error toast; a connected broadcast in between resets
					// the count.
					if (mRetryCount < MAX_RETRY) {
						mRetryCount++;
						if (mDraraVelOnHService != null) {
							if (!mGoingBluetooth) {
								Util.showToast(MainActivity.this, R.string.toast_connecting);
							}

							// Reconnects after a 1 s delay on a timer thread. The service field is
							// read again when it runs and is null once the activity is destroyed.
							new Timer().schedule(new TimerTask() {
								@Override public void run() {
									DraraVelOnHService service = mDraraVelOnHService;
									if (service != null) {
										service.disconnect();
										service.connect(mBluetoothDeviceAddress);
									}
								}
							}, 1000);
						}
					} else {
						Util.showToast(MainActivity.this, R.string.toast_error);
						mGoingBluetooth = false;
					}
				}
			} else if (DraraVelOnHService.ACTION_DATA_AVAILABLE.equals(action)) {
				// Each data broadcast carries one command byte and one int value; missing extras
				// read as 0.
				byte command = intent.getByteExtra(DraraVelOnHService.EXTRA_COMMAND, (byte) 0);
				int data = intent.getIntExtra(DraraVelOnHService.EXTRA_DATA, 0);
				switch (command) {
					case DraraVelOnHService.COMMAND_BATTERY:
						setBattery(data);
						break;
					case DraraVelOnHService.COMMAND_SMART:
						Log.i(TAG, "onReceive setSmart = [" + data + "]");
						setSmart(data);
						break;
					// Replies to set commands are only logged.
					case DraraVelOnHService.COMMAND_SET_TEMPERATURE:
					case DraraVelOnHService.COMMAND_SET_HUMIDITY:
					case DraraVelOnHService.COMMAND_SET_SMART:
						Log.i(TAG, "onReceive eco data = [" + data + "]");
						break;
					case DraraVelOnHService.COMMAND_CLOTH_TEMPERATURE:
						setClothTemperature(data);
						break;
					case DraraVelOnHService.COMMAND_CLOTH_HUMIDITY:
						setClothHumidity(data);
						break;
					case DraraVelOnHService.COMMAND_STATUS:
						// Status bit field: output, charging, smart, temperature and humidity mode
						Log.i(TAG, "onReceive data = [" + data + "]");
						// Only the low byte is used; e.g. data 6 has bits 1 and 2 set.
						byte status = (byte) data;
						Log.d(TAG, "출력 동작 유무: " + getBit(status, 0));
						Log.d(TAG, "충전 유무: " + getBit(status, 1));
						Log.d(TAG, "스마트 모드: " + getBit(status, 2));
						Log.d(TAG, "온도 모드: " + getBit(status, 3));
						Log.d(TAG, "습도 모드: " + getBit(status, 4));
						mIsCharging = getBit(status, 1) == 1;
						// Smart takes priority over temperature, and temperature over humidity.
						// changeMode also pushes the current setting to the device, and smart mode
						// then asks for the device's preset. With none of the three bits set, the
						// mode stays as it is.
						if (getBit(status, 2) == 1) {
							changeMode(MODE_SMART);
							mDraraVelOnHService.getSmart();
						} else if (getBit(status, 3) == 1) {
							changeMode(MODE_TEMPERATURE);
						} else if (getBit(status, 4) == 1) {
							changeMode(MODE_HUMIDITY);
						}
						break;
					default:
						Log.e(TAG, "onReceive Wrong command");
				}
			} else if (DraraVelOnHService.ACTION_GATT_READY.equals(action)) {
				// Polling starts when the service reports ready, not on the connected broadcast.
				startDisplayCountDownTimer();
			} else if (DraraVelOnHService.ACTION_GATT_ERROR.equals(action)) {
				Util.showToast(MainActivity.this, R.string.toast_error);
				finish();
			}
		}
	};

	/**
	 * Holds the service once it is bound and clears it when the connection to the service is lost.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			mDraraVelOnHService = ((DraraVelOnHService.LocalBinder) service).getService();
			// A failed initialize finishes the activity.
			if (!mDraraVelOnHService.initialize()) {
				Log.e(TAG, "Unable to initialize Bluetooth");
				finish();
			}
			// Connects to the saved device address.
			mDraraVelOnHService.connect(mBluetoothDeviceAddress);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mDraraVelOnHService = null;
		}
	};

	/**
	 * Starts a 1 s blink that flips the image on a timer thread and applies it on the UI thread. A
	 * call while blinking does nothing, because the timer field is already set.
	 */
	private void startBlinkingBluetoothButton() {
		if (mBluetoothTimer == null) {
			mCurrentBluetoothResource = R.drawable.btn_bluethooth_on;
			mBluetoothTimer = new Timer();
			mBluetoothTimer.scheduleAtFixedRate(new TimerTask() {
				@Override public void run() {
					switch (mCurrentBluetoothResource) {
						case R.drawable.btn_bluethooth_off:
							mCurrentBluetoothResource = R.drawable.btn_bluethooth_on;
							break;
						case R.drawable.btn_bluethooth_on:
							mCurrentBluetoothResource = R.drawable.btn_bluethooth_off;
							break;
					}
					runOnUiThread(new Runnable() {
						@Override public void run() {
							mBluetoothButton.setImageResource(mCurrentBluetoothResource);
						}
					});
				}
			}, 1000, 1000);
		}
	}

	/**
	 * Leaves the button on or off as asked, cancels any blink timer and clears the field, so the
	 * next start creates a new timer.
	 */
	private void stopBlinkingBluetoothButton(boolean isOn) {
		if (isOn) {
			mCurrentBluetoothResource = R.drawable.btn_bluethooth_on;
		} else {
			mCurrentBluetoothResource = R.drawable.btn_bluethooth_off;
		}
		mBluetoothButton.setImageResource(mCurrentBluetoothResource);
		if (mBluetoothTimer != null) {
			mBluetoothTimer.cancel();
		}
		mBluetoothTimer = null;
	}

	/**
	 * Null when no device has been saved, which initializeService treats as a prompt to connect
	 * first.
	 */
	private String getBluetoothDeviceAddress() {
		return getSharedPreferences(PREF_NAME, MODE_PRIVATE).getString(PREF_DEVICE_ADDRESS, null);
	}

	/**
	 * Shows the setpoint as the drawable named control_num plus the value, e.g. 25 looks up
	 * control_num25, and saves it only when save is true.
	 */
	private void setSettingHumidity(int humidity, boolean save) {
		mHumiditySettingImageView.setImageResource(getResources().getIdentifier(
				"control_num" + humidity, "drawable", getPackageName()));
		mCurrentSettingHumidity = humidity;
		if (save) {
			getPreferences(MODE_PRIVATE).edit().putInt(PREF_LAST_HUMIDITY, mCurrentSettingHumidity).apply();
		}
	}

	/**
	 * Temperature counterpart of setSettingHumidity, with the same drawable naming and the same
	 * save rule.
	 */
	private void setSettingTemperature(int temperature, boolean save) {
		mTemperatureSettingImageView.setImageResource(getResources().getIdentifier(
				"control_num" + temperature, "drawable", getPackageName()));
		mCurrentSettingTemperature = temperature;
		if (save) {
			getPreferences(MODE_PRIVATE).edit().putInt(PREF_LAST_TEMPERATURE, mCurrentSettingTemperature).apply();
		}
	}

	/**
	 * Cancels without clearing the field; the start method always creates a new timer.
	 */
	private void stopDisplayCountDownTimer() {
		if (mDisplayTimer != null) {
			mDisplayTimer.cancel();
		}
	}

	private void startDisplayCountDownTimer() {
		// Polls the device every DISPLAY_UPDATE_INTERVAL while connected
		Log.d(TAG, "startDisplayCountDownTimer() called with " + "mDisplayTimer = [" + mDisplayTimer + "]");
		// The previous timer is cancelled first, so a reconnect never leaves two polling timers.
		stopDisplayCountDownTimer();
		mDisplayTimer = new Timer();
		mDisplayTimer.schedule(new TimerTask() {
			@Override public void run() {
				// Runs on the timer thread, first at once and then every interval.
				Log.d(mDisplayTimer.getClass().getSimpleName(), "DisplayCoundDownTimer mConnected = [" + mConnected + "]");
				if (mConnected) {
					requestInitialTask();
				}
			}
		}, 0, DISPLAY_UPDATE_INTERVAL);
	}

	/**
	 * Wraps the center_arrow bitmap in a drawable that rotates the canvas by degree around the
	 * bitmap center while drawing. save and restore keep the rotation from affecting later
	 * drawing, and each call builds a new drawable.
	 */
	private void setRotateJogImage(final float degree) {
		BitmapDrawable jogDrawable = new BitmapDrawable(getResources(), ((BitmapDrawable) getResources().getDrawable(R.drawable.center_arrow)).getBitmap()) {

			@Override public void draw(Canvas canvas) {
				canvas.save();
				canvas.rotate(degree, getBitmap().getWidth() / 2, getBitmap().getHeight() / 2);
				super.draw(canvas);
				canvas.restore();
			}
		};
		mJog.setImageDrawable(jogDrawable);
	}

	/**
	 * Applies the mode to the tabs and panels, redraws the jog for it and pushes the mode's
	 * setting to the device when connected. It then updates the info text and saves the mode. An
	 * unknown mode changes no view and saves the current mode again.
	 */
	public void changeMode(int mode) {
		switch (mode) {
			case MODE_SMART:
				mTabSmartLayout.setBackgroundResource(R.drawable.tab_bg_sel);
				mTabTemperatureLayout.setBackgroundResource(R.drawable.tab_bg_nor);
				mTabHumidityLayout.setBackgroundResource(R.drawable.tab_bg_nor);
				mTabSmartImageView.setImageResource(R.drawable.icon_tab_control_sel);
				mTabTemperatureImageView.setImageResource(R.drawable.icon_tab_temp_nor);
				mTabHumidityImageView.setImageResource(R.drawable.icon_tab_water_nor);
				mTabSmartTextView.setTextColor(getResources().getColor(R.color.c_255));
				mTabTemperatureTextView.setTextColor(getResources().getColor(R.color.c_111));
				mTabHumidityTextView.setTextColor(getResources().getColor(R.color.c_111));
				mSmartLayout.setVisibility(View.VISIBLE);
				mTemperatureLayout.setVisibility(View.GONE);
				mHumidityLayout.setVisibility(View.GONE);
				mCurrentMode = MODE_SMART;
				Log.d(TAG, "changeMode mCurrentSmartMode = " + mCurrentSmartMode);
				// setSmart redraws the smart preset, then the service gets the stored mode
				// when connected.
				setSmart(mCurrentSmartMode);
				// The stored preset is sent only when connected, so changing mode offline only
				// redraws.
				if (mDraraVelOnHService != null && mConnected) {
					mDraraVelOnHService.setSmart((byte) mCurrentSmartMode);
				}
				break;
			case MODE_TEMPERATURE:
				mTabSmartLayout.setBackgroundResource(R.drawable.tab_bg_nor);
				mTabTemperatureLayout.setBackgroundResource(R.drawable.tab_bg_sel);
				mTabHumidityLayout.setBackgroundResource(R.drawable.tab_bg_nor);
				mTabSmartImageView.setImageResource(R.drawable.icon_tab_control_nor);
				mTabTemperatureImageView.setImageResource(R.drawable.icon_tab_temp_sel);
				mTabHumidityImageView.setImageResource(R.drawable.icon_tab_water_nor);
				mTabSmartTextView.setTextColor(getResources().getColor(R.color.c_111));
				mTabTemperatureTextView.setTextColor(getResources().getColor(R.color.c_255));
				mTabHumidityTextView.setTextColor(getResources().getColor(R.color.c_111));
				mSmartLayout.setVisibility(View.GONE);
				mTemperatureLayout.setVisibility(View.VISIBLE);
				mHumidityLayout.setVisibility(View.GONE);
				mCurrentMode = MODE_TEMPERATURE;
				setJogImage(mCurrentSettingTemperature, mCurrentMode);
				if (mDraraVelOnHService != null && mConnected) {
					mDraraVelOnHService.setTemperature(mCurrentSettingTemperature);
				}
				break;
			case MODE_HUMIDITY:
				mTabSmartLayout.setBackgroundResource(R.drawable.tab_bg_nor);
				mTabTemperatureLayout.setBackgroundResource(R.drawable.tab_bg_nor);
				mTabHumidityLayout.setBackgroundResource(R.drawable.tab_bg_sel);
				mTabSmartImageView.setImageResource(R.drawable.icon_tab_control_nor);
				mTabTemperatureImageView.setImageResource(R.drawable.icon_tab_temp_nor);
				mTabHumidityImageView.setImageResource(R.drawable.icon_tab_water_sel);
				mTabSmartTextView.setTextColor(getResources().getColor(R.color.c_111));
				mTabTemperatureTextView.setTextColor(getResources().getColor(R.color.c_111));
				mTabHumidityTextView.setTextColor(getResources().getColor(R.color.c_255));
				mSmartLayout.setVisibility(View.GONE);
				mTemperatureLayout.setVisibility(View.GONE);
				mHumidityLayout.setVisibility(View.VISIBLE);
				mCurrentMode = MODE_HUMIDITY;
				setJogImage(mCurrentSettingHumidity, mCurrentMode);
				if (mDraraVelOnHService != null && mConnected) {
					mDraraVelOnHService.setHumidity(mCurrentSettingHumidity);
				}
				break;
		}
		// Runs for every mode; the smart branch's setSmart has already refreshed the text once.
		updateInfo(mode);
		getPreferences(MODE_PRIVATE).edit().putInt(PREF_LAST_MODE, mCurrentMode).apply();
	}

	/**
	 * Tab handler: when connected, it asks for confirmation naming the current and target modes,
	 * and only confirming calls changeMode(int). An unknown id targets MODE_SMART.
	 */
	public void changeMode(View view) {
		if (mConnected) {
			int mode = 0;
			String afterModeString = "";
			String currentModeString = "";
			switch (view.getId()) {
				case R.id.tab_smart_layout:
					afterModeString = "스마트";
					mode = MODE_SMART;
					break;
				case R.id.tab_temperature_layout:
					afterModeString = "온도";
					mode = MODE_TEMPERATURE;
					break;
				case R.id.tab_humidity_layout:
					afterModeString = "습도";
					mode = MODE_HUMIDITY;
					break;
			}
			switch (mCurrentMode) {
				case MODE_SMART:
					currentModeString = "스마트";
					break;
				case MODE_TEMPERATURE:
					currentModeString = "온도";
					break;
				case MODE_HUMIDITY:
					currentModeString = "습도";
					break;
			}

			final int finalMode = mode;
			Util.showDialog(MainActivity.this, getString(R.string.dialog_change_mode, currentModeString, afterModeString),
					new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							changeMode(finalMode);
						}
					}, new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
						}
					});
		} else {
			Util.showToast(MainActivity.this, R.string.toast_connect_bluetooth_first);
		}
	}

	/**
	 * Setpoint captured when a hold starts; the dialogs' cancel restores it after a hold.
	 */
	int mLongClickStartValue = 0;

	/**
	 * Negative values show a separate minus sign and use the absolute value for the digits; e.g.
	 * -5 shows the minus and city_num5.
	 */
	private void setLocationTemperature(int temperature) {
		if (temperature < 0) {
			mMinus.setVisibility(View.VISIBLE);
		} else {
			mMinus.setVisibility(View.INVISIBLE);
		}
		mTemperatureImageView.setImageResource(getResources().getIdentifier(
				"city_num" + Math.abs(temperature), "drawable", getPackageName()));
	}

	private void setLocationHumidity(int humidity) {
		mHumidityImageView.setImageResource(getResources().getIdentifier("city_num" + humidity, "drawable", getPackageName()));
	}

	private void setWeatherCondition(int conditionDrawable) {
		mWeatherConditionImageView.setImageResource(conditionDrawable);
	}

	private void setAddress(String address) {
		mAddressTextView.setText(address);
	}

	/**
	 * -1 marks an unknown reading and selects the blank drawable center_large_num_. Every call
	 * saves the value and the current time as text to the PREF_NAME file.
	 */
	private void setClothTemperature(int clothTemperature) {
		mClothTemperature = clothTemperature;
		if (mClothTemperature != -1) {
			mClothTemperatureImage.setImageResource(getResources().getIdentifier("center_large_num" + mClothTemperature, "drawable", getPackageName()));
		} else {
			mClothTemperatureImage.setImageResource(getResources().getIdentifier("center_large_num_", "drawable", getPackageName()));
		}
		getSharedPreferences(PREF_NAME, MODE_PRIVATE).edit().putInt(PREF_LAST_CLOTH_TEMPERATURE, mClothTemperature).apply();
		getSharedPreferences(PREF_NAME, MODE_PRIVATE).edit().putString(PREF_LAST_CLOTH_TEMPERATURE_DATE, new Date().toString()).apply();
	}

	/**
	 * Same scheme for humidity, but saved in the activity's own preferences and without a time.
	 */
	private void setClothHumidity(int clothHumidity) {
		mClothHumidity = clothHumidity;
		if (mClothHumidity != -1) {
			mClothHumidityImage.setImageResource(getResources().getIdentifier("center_small_num" + mClothHumidity, "drawable", getPackageName()));
		} else {
			mClothHumidityImage.setImageResource(getResources().getIdentifier("center_small_num_", "drawable", getPackageName()));
		}
		getPreferences(MODE_PRIVATE).edit().putInt(PREF_LAST_CLOTH_HUMIDITY, mClothHumidity).apply();
	}

	/**
	 * Scales the bar with integer math; e.g. a 200 px bar at level 45 becomes 200 * 45 / 100 = 90
	 * px. The width is captured only while mInitialWidth is 0, so later shrinking does not change
	 * the 100 percent width.
	 */
	private void setBattery(int batteryLevel) {
		if (mInitialWidth == 0) {
			mInitialWidth = mBatteryBackgroundView.getWidth();
		}
		mCurrentBatteryLevel = batteryLevel;
		mBatteryTextView.setText(Integer.toString(mCurrentBatteryLevel));
		ViewGroup.LayoutParams layoutParams = mBatteryBackgroundView.getLayoutParams();
		layoutParams.width = mInitialWidth * mCurrentBatteryLevel / 100;
		mBatteryBackgroundView.setLayoutParams(layoutParams);
	}

	/**
	 * Draws the preset: checks its radio button, shows the preset's arrow image, sets
	 * mCurrentDegree, saves the preset and refreshes the info text. Any value other than 1 to 4 is
	 * drawn as cool but stored as given.
	 */
	private void setSmart(int data) {
		int imageResource = R.drawable.center_arrow_cool;
		int buttonId = R.id.toggle_cool;
		switch (data) {
			case SMART_ECO:
				// These angles differ from the DEGREE_ snap angles, so the first jog snap after
				// this call never equals mCurrentDegree and always reports a change.
				mCurrentDegree = 116;
				buttonId = R.id.toggle_eco;
				imageResource = R.drawable.center_arrow_eco;
				break;
			case SMART_COOL:
				mCurrentDegree = 97;
				buttonId = R.id.toggle_cool;
				imageResource = R.drawable.center_arrow_cool;
				break;
			case SMART_WARM:
				mCurrentDegree = 75;
				buttonId = R.id.toggle_warm;
				imageResource = R.drawable.center_arrow_warm;
				break;
			case SMART_POWER:
				mCurrentDegree = 56;
				buttonId = R.id.toggle_power;
				imageResource = R.drawable.center_arrow_power;
				break;
		}

		((RadioButton) findViewById(buttonId)).setChecked(true);
		// Smart mode shows a fixed arrow image per preset, replacing any rotated drawable left by
		// the other modes.
		mJog.setImageResource(imageResource);
		mCurrentSmartMode = data;
		getPreferences(MODE_PRIVATE).edit().putInt(PREF_LAST_SMART_MODE, mCurrentSmartMode).apply();
		updateInfo(MODE_SMART);
	}

	/**
	 * Writes the info line for the mode; only humidity mode shows the sub-info line.
	 */
	private void updateInfo(int mode) {

		switch (mode) {
			case MODE_SMART:
				mSubInfoTextView.setVisibility(View.INVISIBLE);
				String smartName = "쾌적";
				float runtime = 0;
				// Hours of use per battery percent for each smart mode
				switch (mCurrentSmartMode) {
					case SMART_ECO:
						smartName = "절전";
						runtime = 0.057f;
						break;
					case SMART_COOL:
						smartName = "쾌적";
						runtime = 0.032f;
						break;
					case SMART_WARM:
						smartName = "따뜻";
						runtime = 0.024f;
						break;
					case SMART_POWER:
						smartName = "파워";
						runtime = 0.02f;
						break;
				}
				// Runtime is hours per percent times the battery percent, split into hours and
				// rounded minutes; e.g. eco at 80 percent gives 0.057 * 80 = 4.56 h, shown as 4 h
				// and round(33.6) = 34 min.
				runtime *= mCurrentBatteryLevel;
				int iHour = (int) Math.floor(runtime);
				float fMin = runtime - iHour;
				fMin *= 60;
				long iMin = Math.round(fMin);
				mInfoTextView.setText(getString(R.string.info_smart, smartName, iHour, (int) iMin));
				break;
			case MODE_TEMPERATURE:
				mSubInfoTextView.setVisibility(View.INVISIBLE);
				mInfoTextView.setText(getString(R.string.info_temperature, mCurrentSettingTemperature));
				break;
			case MODE_HUMIDITY:
				mSubInfoTextView.setVisibility(View.VISIBLE);
				mInfoTextView.setText(getString(R.string.info_humidity, mCurrentSettingHumidity));
				break;
		}
	}

	// Rotates the jog to the angle of the given setting value
	private void setJogImage(int value, int mode) {
		// E.g. temperature 15 is drawn at 143 and 40 at 143 - 25 * 4.4 = 33, and humidity 30 at
		// 143 - 20 * 2.75 = 88. Any other mode is drawn at 0.
		float angle;
		// Unlike setJogAngle, this draws the jog for a stored setting value and does not change
		// any setting.
		if (mode == MODE_TEMPERATURE) {
			angle = MAX_DEGREE - (value - MIN_TEMPERATURE) * 4.4f;
		} else if (mode == MODE_HUMIDITY) {
			angle = MAX_DEGREE - (value - MIN_HUMIDITY) * 2.75f;
		} else {
			angle = 0;
		}
		setRotateJogImage(angle);
	}

	/**
	 * Turns a raw touch angle into a jog position and a value. The angle is clamped to 33..143;
	 * smart mode then snaps to a preset, while temperature and humidity follow the finger and
	 * update the unsaved setpoint. Returns the snapped degree or the setpoint, or -1 when nothing
	 * changed.
	 */
	private int setJogAngle(float angle, int mode) {
		int snappedDegree;
		if (angle > MAX_DEGREE) {
			angle = MAX_DEGREE;
		}
		if (angle < MIN_DEGREE) {
			angle = MIN_DEGREE;
		}

		int temperature;
		int humidity;

		switch (mode) {
			case MODE_SMART:
				// Snap windows after clamping: 33..43 power, 62..82 warm, 95..115 cool, 133..143
				// eco. Angles in the gaps return -1 and leave the jog where it is. The radio
				// button is checked even when the preset is unchanged.
				if (angle <= DEGREE_POWER + DEGREE_GAP) {
					snappedDegree = DEGREE_POWER;
					((RadioButton) findViewById(R.id.toggle_power)).setChecked(true);
				} else if (angle <= DEGREE_WARM + DEGREE_GAP && angle >= DEGREE_WARM - DEGREE_GAP) {
					snappedDegree = DEGREE_WARM;
					((RadioButton) findViewById(R.id.toggle_warm)).setChecked(true);
				} else if (angle <= DEGREE_COOL + DEGREE_GAP && angle >= DEGREE_COOL - DEGREE_GAP) {
					snappedDegree = DEGREE_COOL;
					((RadioButton) findViewById(R.id.toggle_cool)).setChecked(true);
				} else if (angle >= DEGREE_ECO - DEGREE_GAP) {
					snappedDegree = DEGREE_ECO;
					((RadioButton) findViewById(R.id.toggle_eco)).setChecked(true);
				} else {
					return -1;
				}
				// Returning -1 for an unchanged preset keeps the listener's last change value.
				if (mCurrentDegree == snappedDegree) {
					return -1;
				} else {
					setRotateJogImage(snappedDegree);
					mCurrentDegree = snappedDegree;
					return snappedDegree;
				}
			case MODE_TEMPERATURE:
				setRotateJogImage(angle);
				mCurrentDegree = angle;
				// Inverse of the setJogImage mapping: each degree is 25/110 of a step, so
				// MAX_DEGREE 143 gives 15 and MIN_DEGREE 33 gives 40; e.g. angle 88 gives round(15
				// + 55 * 25 / 110) = round(27.5) = 28.
				temperature = Math.round(MIN_TEMPERATURE - (angle - MAX_DEGREE) * (MAX_TEMPERATURE - MIN_TEMPERATURE) / JOG_GAP_DEGREE);
				setSettingTemperature(temperature, false);
				return temperature;
			case MODE_HUMIDITY:
				setRotateJogImage(angle);
				mCurrentDegree = angle;
				// E.g. angle 88 gives round(10 + 55 * 40 / 110) = 30, the inverse of setJogImage's
				// 2.75 degrees per step.
				humidity = Math.round(MIN_HUMIDITY - (angle - MAX_DEGREE) * (MAX_HUMIDITY - MIN_HUMIDITY) / JOG_GAP_DEGREE);
				setSettingHumidity(humidity, false);
				return humidity;
		}
		return -1;
	}

	/**
	 * Maps a snapped degree back to its preset; any other value falls back to SMART_COOL.
	 */
	private int getModeInDegree(int value) {
		int mode = SMART_COOL;
		switch (value) {
			case DEGREE_POWER:
				mode = SMART_POWER;
				break;
			case DEGREE_WARM:
				mode = SMART_WARM;
				break;
			case DEGREE_COOL:
				mode = SMART_COOL;
				break;
			case DEGREE_ECO:
				mode = SMART_ECO;
				break;
		}
		return mode;
	}

	/**
	 * Sends read requests for battery, temperature, humidity and status, plus the preset in smart
	 * mode, and only while connected. The receiver's data branch handles the battery, cloth,
	 * preset and status commands.
	 */
	private void requestInitialTask() {
		if (mDraraVelOnHService != null && mConnected) {
			mDraraVelOnHService.getBattery();
			mDraraVelOnHService.getTemperature();
			mDraraVelOnHService.getHumidity();
			if (mCurrentMode == MODE_SMART) {
				mDraraVelOnHService.getSmart();
			}
			mDraraVelOnHService.getStatus();
		}
	}
}
