/*
 * Checks that WeatherCondition gives the thunder image for code 4 and the sunny image for 32, and
 * that 3200 and 48 are expected to give the not-available image.
 */
package com.draravel.app.yakonh;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WeatherConditionTest {

	@Test
	public void codesMapToTheirImagesAndUnknownToNotAvailable() {
		assertEquals(R.drawable.weather_thunder, WeatherCondition.getWeatherCondition(4).getImageId());
		assertEquals(R.drawable.weather_sunny, WeatherCondition.getWeatherCondition(32).getImageId());
		assertEquals(R.drawable.weather_na, WeatherCondition.getWeatherCondition(3200).getImageId());
		assertEquals(R.drawable.weather_na, WeatherCondition.getWeatherCondition(48).getImageId());
	}
}
