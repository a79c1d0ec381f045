/*
 * Holds the daily forecast as a serializable list of day records, today first. Each record has a
 * time in epoch seconds, a Celsius max and min, and an icon id. The Fahrenheit getters derive
 * their values from the stored Celsius on every call rather than storing them.
 */
package com.brinedor.weather.ipc.data.api;

import java.io.Serializable;
import java.util.List;

/**
 * The forecast by day, today first; temperatures are Celsius.
 */
public class WeatherDailyModel implements Serializable {
	/**
	 * Kept exactly as passed, not copied, so the caller's list and this model share one object.
	 */
	private final List<WeatherDailyInfo> weathers;

	public WeatherDailyModel(List<WeatherDailyInfo> weathers) {
		this.weathers = weathers;
	}

	public List<WeatherDailyInfo> getWeathers() {
		return weathers;
	}

	public static class WeatherDailyInfo implements Serializable {
		private final long dt;
		private final double tempMax;
		private final double tempMin;
		private final int weatherIconID;

		/**
		 * dt is in seconds since the epoch.
		 */
		public WeatherDailyInfo(long dt, double tempMax, double tempMin, int weatherIconID) {
			this.dt = dt;
			this.tempMax = tempMax;
			this.tempMin = tempMin;
			this.weatherIconID = weatherIconID;
		}

		public long getDt() {
			return dt;
		}

		public double getTempMax() {
			return tempMax;
		}

		public double getTempMin() {
			return tempMin;
		}

		/**
		 * Unrounded conversion: a max of 9.9 °C gives 9.9 × 9 / 5 + 32 = 49.82, which
		 * WidgetJobsTest expects to appear as 49°.
		 */
		public double getTempMaxFah() {
			return tempMax * 9 / 5 + 32;
		}

		public double getTempMinFah() {
			return tempMin * 9 / 5 + 32;
		}

		public int getWeatherIconID() {
			return weatherIconID;
		}
	}
}
