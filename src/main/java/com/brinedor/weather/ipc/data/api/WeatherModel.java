/*
 * Holds the current weather as four fields fixed at construction; it travels Java-serialized
 * inside WeatherSetModel's parcel, so it must stay Serializable.
 */
package com.brinedor.weather.ipc.data.api;

import java.io.Serializable;

/**
 * Current weather as the main app hands it over; temperatures are Celsius.
 */
public class WeatherModel implements Serializable {
	private final String city;
	private final String weatherDesc;
	private final int weatherIconID;
	private final double currentTemp;

	public WeatherModel(String city, String weatherDesc, int weatherIconID, double currentTemp) {
		this.city = city;
		this.weatherDesc = weatherDesc;
		this.weatherIconID = weatherIconID;
		this.currentTemp = currentTemp;
	}

	public String getCity() {
		return city;
	}

	public String getWeatherDesc() {
		return weatherDesc;
	}

	public int getWeatherIconID() {
		return weatherIconID;
	}

	public double getCurrentTemp() {
		return currentTemp;
	}

	/**
	 * Converted on every call without rounding: 6.8 °C gives 6.8 × 9 / 5 + 32 = 44.24 °F.
	 */
	public double getCurrentTempFah() {
		return currentTemp * 9 / 5 + 32;
	}
}
