/*
 * Keeps weather data fresh with a half-hour inexact alarm. Scheduling asks WeatherClientService
 * for data at once, then replaces any earlier alarm whose PendingIntent targets that service with
 * the periodic action. Cancelling builds the same intent so the alarm manager matches it.
 * onReceive turns a PERIODIC_ALARM_ACTION broadcast into the same data request, but only while
 * ServiceGate is enabled and DeviceUtil reports the app ready.
 */
package com.brinedor.weather.widget.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.brinedor.weather.widget.util.DeviceUtil;
import com.brinedor.weather.widget.ServiceGate;
import com.brinedor.weather.widget.service.WeatherClientService;

public class PeriodicRefreshReceiver extends BroadcastReceiver {

	public static final int ONE_SECOND_MS = 1000;
	/**
	 * ONE_MINUTE_MS is 60,000 and ONE_HOUR_MS is 3,600,000; other classes build their intervals
	 * from these.
	 */
	public static final int ONE_MINUTE_MS = 60 * ONE_SECOND_MS;
	public static final int ONE_HOUR_MS = 60 * ONE_MINUTE_MS;
	public static final String PERIODIC_ALARM_ACTION = "com.weather.widget.weatherclockwidget.receiver.action.widget.PERIODIC_ALARM";

	public static final long LARGE_INTERVAL_MS = 1000000L;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!ServiceGate.isEnabled()) return;
		if (!DeviceUtil.isAppReady(context)) return;

		String action = intent == null ? null : intent.getAction();
		if (action == null) return;

		switch (action) {
		case PERIODIC_ALARM_ACTION: {
			WeatherClientService.dispatchAction(context, "com.weather.widget.weatherclockwidgetservice.REQUEST_WEATHER_DAT");
			break;
		}
		}
	}

	public static void schedulePeriodicRefresh(Context context) {
		if (!ServiceGate.isEnabled()) return;

		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		WeatherClientService.dispatchAction(context, "com.weather.widget.weatherclockwidgetservice.REQUEST_WEATHER_DAT");
		PendingIntent pending = PendingIntent.getService(
				context,
				0,
				new Intent(context, WeatherClientService.class).setAction(
						PERIODIC_ALARM_ACTION),
				PendingIntent.FLAG_UPDATE_CURRENT);
		// Request code 0 with the same component and action yields the alarm set by any earlier
		// call, so repeated scheduling leaves one alarm and pushes its first firing 30 minutes
		// past the latest call.
		manager.cancel(pending);
		// repeat every 30 minutes
		manager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HALF_HOUR,
				AlarmManager.INTERVAL_HALF_HOUR, pending);
	}

	/**
	 * This has no ServiceGate check, so the alarm can be removed even while scheduling is
	 * disabled.
	 */
	public static void cancelPeriodicRefresh(Context context) {
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		manager.cancel(PendingIntent.getService(
				context,
				0,
				new Intent(context, WeatherClientService.class).setAction(
						PERIODIC_ALARM_ACTION),
				PendingIntent.FLAG_CANCEL_CURRENT));
	}
}
