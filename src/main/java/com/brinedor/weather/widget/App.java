package com.brinedor.weather.widget;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.widget.receiver.ScreenListenerReceiver;

public class App extends Application {
	/**
	 * Null until onCreate has run.
	 */
	private static App instance;

	public static App getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// Screen on/off are only delivered to receivers registered at run time.
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		// Registered once per process and never unregistered.
		registerReceiver(new ScreenListenerReceiver(), filter);
	}

	/**
	 * The main app's config, or null when it does not answer.
	 */
	public WeatherConfig getConfig() {
		// Asks the main app anew on each call; nothing is cached.
		return WeatherDataManager.getInstance(this).getConfig();
	}
}
