// Stand-in for the platform geocoder's backend: a Robolectric shadow of Geocoder that gives the
// nearest place of stubs/data/places.csv ("admin area locality" split into its two parts).
package com.draravel.app.yakonh.standin;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class PlacesGeocoder {

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		List<Address> addresses = new ArrayList<>();
		Places.Place place = Places.nearest(latitude, longitude);
		// Coordinates out of range still give the nearest place here, whereas Geocoder throws
		// IllegalArgumentException.
		if (place != null && maxResults > 0) {
			Address address = new Address(Locale.KOREA);
			String[] parts = place.name.split(" ", 2);
			address.setAdminArea(parts[0]);
			address.setLocality(parts.length > 1 ? parts[1] : null);
			address.setLatitude(place.latitude);
			address.setLongitude(place.longitude);
			addresses.add(address);
		}
		return addresses;
	}
}
