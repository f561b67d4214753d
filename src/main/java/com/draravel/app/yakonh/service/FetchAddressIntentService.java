/*
 * Reverse-geocodes the Location passed in the intent with a Korean-locale Geocoder. The outcome
 * goes to the ResultReceiver from the same intent: RESULT_SUCCESS with a space-joined place name,
 * or RESULT_FAILURE with an error text.
 */
package com.draravel.app.yakonh.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// Turns a location into a place name ("admin area locality") for IntroActivity's ResultReceiver
public class FetchAddressIntentService extends IntentService {

	public static final String EXTRA_RECEIVER = "com.draravel.app.yakonh.service.extra.RECEIVER";
	public static final String EXTRA_LOCATION = "com.draravel.app.yakonh.service.extra.LOCATION";
	public static final String EXTRA_DATA = "com.draravel.app.yakonh.service.extra.DATA";
	public static final int RESULT_SUCCESS = 0;
	public static final int RESULT_FAILURE = 1;

	public FetchAddressIntentService() {
		super(FetchAddressIntentService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RECEIVER);
		Location location = intent.getParcelableExtra(EXTRA_LOCATION);
		List<Address> addresses = null;
		// This text is kept when the geocoder returns null or an empty list without throwing. When
		// it throws, for example for an out-of-range latitude, the exception text replaces it.
		String error = "No address found";
		try {
			addresses = new Geocoder(this, Locale.KOREA).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
		} catch (IOException | IllegalArgumentException e) {
			error = e.toString();
		}

		Bundle bundle = new Bundle();
		if (addresses == null || addresses.isEmpty()) {
			bundle.putString(EXTRA_DATA, error);
			receiver.send(RESULT_FAILURE, bundle);
		} else {
			Address address = addresses.get(0);
			List<String> parts = new ArrayList<>();
			// Takes the admin area, then the locality, skipping nulls and a locality equal to the
			// admin area, so that name is not given twice. With both null, the success text is
			// empty.
			for (String part : new String[] {address.getAdminArea(), address.getLocality()}) {
				if (part != null && !parts.contains(part)) {
					parts.add(part);
				}
			}
			bundle.putString(EXTRA_DATA, TextUtils.join(" ", parts));
			receiver.send(RESULT_SUCCESS, bundle);
		}
	}
}
