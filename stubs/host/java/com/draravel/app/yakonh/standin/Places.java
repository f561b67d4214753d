// Stand-in data: the places table (stubs/data/places.csv) that the weather server and the geocoder
// stand-in answer from.
package com.draravel.app.yakonh.standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public final class Places {

	public static final class Place {
		public final String name;
		public final double latitude;
		public final double longitude;
		public final String woeid;
		public final int code;
		public final int temperature;
		public final String humidity; // blank where the station reports none

		Place(String[] f) {
			name = f[0];
			latitude = Double.parseDouble(f[1]);
			longitude = Double.parseDouble(f[2]);
			woeid = f[3];
			code = Integer.parseInt(f[4]);
			temperature = Integer.parseInt(f[5]);
			humidity = f[6];
		}
	}

	public static final List<Place> ALL = new ArrayList<>();

	static {
		for (String line : lines("places.csv")) {
			ALL.add(new Place(line.split(",", -1)));
		}
	}

	// The data file's lines without comments and blanks
	static List<String> lines(String file) {
		Path path = Paths.get(System.getProperty("standin.data", "stubs/data"), file);
		List<String> lines = new ArrayList<>();
		try {
			for (String line : Files.readAllLines(path, StandardCharsets.UTF_8)) {
				if (!line.isBlank() && !line.startsWith("#")) {
					lines.add(line.trim());
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException("stand-in data missing: " + path, e);
		}
		return lines;
	}

	public static Place byName(String name) {
		return ALL.stream().filter(p -> p.name.equals(name)).findFirst().orElse(null);
	}

	public static Place byWoeid(String woeid) {
		return ALL.stream().filter(p -> p.woeid.equals(woeid)).findFirst().orElse(null);
	}

	public static Place nearest(double latitude, double longitude) {
		Place best = null;
		double bestDistance = Double.MAX_VALUE;
		for (Place p : ALL) {
			double d = Math.pow(p.latitude - latitude, 2) + Math.pow(p.longitude - longitude, 2);
			if (d < bestDistance) {
				best = p;
				bestDistance = d;
			}
		}
		return best;
	}
}
