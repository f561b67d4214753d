/*
 * Maps numeric weather condition codes onto a small set of drawable resources, so a forecast code
 * can be turned into an image id. Each constant holds its code and its image. Lookup is a linear
 * scan over values(), and any code without a matching constant, negative ones included, falls back
 * to NOT_AVAILABLE.
 */
package com.draravel.app.yakonh;

// Yahoo weather condition codes and the image shown for each
public enum WeatherCondition {
	TORNADO(0, R.drawable.weather_wind),
	TROPICAL_STORM(1, R.drawable.weather_thunder),
	HURRICANE(2, R.drawable.weather_wind),
	SEVERE_THUNDERSTORMS(3, R.drawable.weather_thunder),
	THUNDERSTORMS(4, R.drawable.weather_thunder),
	MIXED_RAIN_AND_SNOW(5, R.drawable.weather_snow),
	MIXED_RAIN_AND_SLEET(6, R.drawable.weather_rain),
	MIXED_SNOW_AND_SLEET(7, R.drawable.weather_snow),
	FREEZING_DRIZZLE(8, R.drawable.weather_rain),
	DRIZZLE(9, R.drawable.weather_rain),
	FREEZING_RAIN(10, R.drawable.weather_rain),
	SHOWERS(11, R.drawable.weather_rain),
	SHOWERS_2(12, R.drawable.weather_rain),
	SNOW_FLURRIES(13, R.drawable.weather_snow),
	LIGHT_SNOW_SHOWERS(14, R.drawable.weather_snow),
	BLOWING_SNOW(15, R.drawable.weather_snow),
	SNOW(16, R.drawable.weather_snow),
	HAIL(17, R.drawable.weather_rain),
	SLEET(18, R.drawable.weather_rain),
	DUST(19, R.drawable.weather_fog),
	FOGGY(20, R.drawable.weather_fog),
	HAZE(21, R.drawable.weather_fog),
	SMOKY(22, R.drawable.weather_fog),
	BLUSTERY(23, R.drawable.weather_wind),
	WINDY(24, R.drawable.weather_wind),
	COLD(25, R.drawable.weather_cold),
	CLOUDY(26, R.drawable.weather_cloudy),
	MOSTLY_CLOUDY_NIGHT(27, R.drawable.weather_cloudy),
	MOSTLY_CLOUDY_DAY(28, R.drawable.weather_cloudy),
	PARTLY_CLOUDY_NIGHT(29, R.drawable.weather_partly_cloudy),
	PARTLY_CLOUDY_DAY(30, R.drawable.weather_partly_cloudy),
	CLEAR_NIGHT(31, R.drawable.weather_clear_night),
	SUNNY(32, R.drawable.weather_sunny),
	FAIR_NIGHT(33, R.drawable.weather_clear_night),
	FAIR_DAY(34, R.drawable.weather_sunny),
	MIXED_RAIN_AND_HAIL(35, R.drawable.weather_rain),
	HOT(36, R.drawable.weather_hot),
	ISOLATED_THUNDERSTORMS(37, R.drawable.weather_thunder),
	SCATTERED_THUNDERSTORMS(38, R.drawable.weather_thunder),
	SCATTERED_THUNDERSTORMS_2(39, R.drawable.weather_thunder),
	SCATTERED_SHOWERS(40, R.drawable.weather_rain),
	HEAVY_SNOW(41, R.drawable.weather_snow),
	SCATTERED_SNOW_SHOWERS(42, R.drawable.weather_snow),
	HEAVY_SNOW_2(43, R.drawable.weather_snow),
	PARTLY_CLOUDY(44, R.drawable.weather_partly_cloudy),
	THUNDERSHOWERS(45, R.drawable.weather_thunder),
	SNOW_SHOWERS(46, R.drawable.weather_snow),
	ISOLATED_THUNDERSHOWERS(47, R.drawable.weather_thunder),
	/**
	 * The only code outside the contiguous run 0 to 47; getWeatherCondition also returns this
	 * constant for unmatched codes, so its image serves as the default.
	 */
	NOT_AVAILABLE(3200, R.drawable.weather_na);

	/**
	 * Codes are not checked for uniqueness; if two constants shared a code, the one declared first
	 * would win the lookup.
	 */
	private final int mCode;
	private final int mImageId;

	WeatherCondition(int code, int imageId) {
		mCode = code;
		mImageId = imageId;
	}

	public int getImageId() {
		return mImageId;
	}

	// An unknown code gives NOT_AVAILABLE
	public static WeatherCondition getWeatherCondition(int code) {
		// Scans the constants in declaration order over 49 entries, and values() copies the array
		// on each call. For example, 32 returns SUNNY on the 33rd step, while 48 matches nothing
		// and falls through to NOT_AVAILABLE.
		for (WeatherCondition condition : values()) {
			if (condition.mCode == code) {
				return condition;
			}
		}
		return NOT_AVAILABLE;
	}
}
