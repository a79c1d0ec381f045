package com.brinedor.weather;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;

/**
 * Asks the main weather app for its data; every answer is null while the main app does not
 * answer.
 */
public class WeatherDataManager {
	/**
	 * An unknown authority makes call throw, which is how a missing main app shows up below.
	 */
	private static final Uri IPC_URI = Uri.parse("content://com.brinedor.temperature.weather.ipc");
	private static WeatherDataManager instance;
	private final Context context;

	private WeatherDataManager(Context context) {
		this.context = context;
	}

	/**
	 * Keeps the application context, so a passed Activity or Service is not held for the process's
	 * life.
	 */
	public static synchronized WeatherDataManager getInstance(Context context) {
		if (instance == null)
			instance = new WeatherDataManager(context.getApplicationContext());
		return instance;
	}

	/**
	 * Null both for no answer and for a failed call.
	 */
	private Bundle call(String method) {
		try {
			Bundle bundle = context.getContentResolver().call(IPC_URI, method, null, null);
			// The answer holds the widget's own classes, which the system class loader lacks.
			if (bundle != null)
				bundle.setClassLoader(WeatherDataManager.class.getClassLoader());
			return bundle;
		} catch (Exception e) {
			// the main app is not installed
			return null;
		}
	}

	public WeatherSetModel getCachedWeather() {
		Bundle bundle = call("getCachedWeather");
		return bundle == null ? null : bundle.getParcelable("INTENT_KEY_DATA");
	}

	public WeatherConfig getConfig() {
		Bundle bundle = call("getConfig");
		return bundle == null ? null : (WeatherConfig) bundle.getSerializable("KEY_CONFIG");
	}

	public String getWidgetBackground() {
		Bundle bundle = call("getWidgetBackground");
		return bundle == null ? null : bundle.getString("KEY_LASTEST_WIDGET_BACKGROUND");
	}
}
