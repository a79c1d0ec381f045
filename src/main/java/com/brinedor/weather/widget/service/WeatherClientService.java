/*
 * Runs one short job per start intent, then stops. A weather request or the periodic alarm fetches
 * cached weather from the main app through WeatherDataManager and broadcasts it inside this
 * package. Refresh and skin taps are forwarded to WidgetProvider; the skin tap first saves the
 * main app's background path to preferences. Widget and settings taps call WidgetProvider's
 * launchMainApp.
 */
package com.brinedor.weather.widget.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.widget.receiver.PeriodicRefreshReceiver;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.util.PrefsUtil;

/**
 * Carries out the widget's requests and clicks: fetches weather from the main app and hands it
 * to WidgetProvider.
 */
public class WeatherClientService extends Service {

	/**
	 * Each call queues a new start command carrying the action; onStartCommand handles it and then
	 * calls stopSelf.
	 */
	public static void dispatchAction(Context context, String action) {
		context.startService(new Intent(context, WeatherClientService.class).setAction(action));
	}

	public static void stopUpdates(Context context) {
		context.stopService(new Intent(context, WeatherClientService.class));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or action becomes the empty string, which matches no case, so the service
		// just stops. Switching on a null String would instead throw NullPointerException.
		String action = intent == null ? null : intent.getAction();
		if (action == null) action = "";
		switch (action) {
		case "com.weather.widget.weatherclockwidgetservice.REQUEST_WEATHER_DAT":
		case PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION: {
			WeatherSetModel wsm = WeatherDataManager.getInstance(this).getCachedWeather();
			// When the main app gives nothing, no broadcast is sent at all.
			if (wsm != null) {
				Intent update = new Intent("com.weather.widget.weatherclockwidget.ACTION_UPDATE_WEATHER");
				// Restricts delivery to receivers in this app's own package.
				update.setPackage(getPackageName());
				update.putExtra("INTENT_KEY_DATA", wsm);
				sendBroadcast(update);
			}
			break;
		}
		case "com.weather.widget.weatherclockwidget.CLICK_REFRESH": {
			WidgetProvider.sendAction(this, action);
			break;
		}
		case "com.weather.widget.weatherclockwidget.CLICK_SKIN": {
			// The path is saved before the action is forwarded, so whatever handles CLICK_SKIN can
			// read it from preferences. The answer is stored even when it is null.
			PrefsUtil.putString(this, "KEY_LASTEST_WIDGET_BACKGROUND",
					WeatherDataManager.getInstance(this).getWidgetBackground());
			WidgetProvider.sendAction(this, action);
			break;
		}
		case "com.weather.widget.weatherclockwidget.CLICK_WIDGET":
		case "com.weather.widget.weatherclockwidget.CLICK_SETTING": {
			new WidgetProvider().launchMainApp(this);
			break;
		}
		}
		// stopSelf(startId) stops only when this is the most recent start, so a command queued
		// later still runs. START_NOT_STICKY keeps the system from restarting the service after it
		// is killed.
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
