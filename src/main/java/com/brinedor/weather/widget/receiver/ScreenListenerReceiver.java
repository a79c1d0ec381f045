/*
 * Refreshes weather when the screen turns on, at most once per ten minutes, using a wall-clock
 * stamp kept in preferences. When the main app is installed the periodic schedule is restarted,
 * which also requests data now. Otherwise the widget gets the refresh-click broadcast.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brinedor.weather.widget.util.DeviceUtil;
import com.brinedor.weather.widget.util.PrefsUtil;

public class ScreenListenerReceiver extends BroadcastReceiver {
	private static final String TAG = "ScreenListenerReceiver";
	private static final long MIN_REFRESH_INTERVAL_MS = 10 * PeriodicRefreshReceiver.ONE_MINUTE_MS;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null || intent.getAction() == null) return;
		String action = intent.getAction();

		switch (action) {
		case Intent.ACTION_SCREEN_ON: {
			refreshOnScreenOn(context);
			break;
		}
		case Intent.ACTION_SCREEN_OFF: {
		}
		}
	}

	private void refreshOnScreenOn(Context context) {
		long lastTimeMS = PrefsUtil.getLong(context, "screen_on", 0L);
		long currentTimeMS = System.currentTimeMillis();
		// Wall-clock time: a clock set back by more than the interval lets the refresh pass too.
		if (Math.abs(currentTimeMS - lastTimeMS) < MIN_REFRESH_INTERVAL_MS) {
			return;
		}
		// The stamp is saved only when the throttle lets the call through. With the last stamp at
		// 1,000,000 ms and now at 1,300,000, the gap of 300,000 is below 600,000, so nothing
		// happens and the stamp stays.
		PrefsUtil.putLong(context, "screen_on", currentTimeMS);

		if (DeviceUtil.isMainAppInstalled(context)) {
			PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
		} else {
			WidgetProvider.sendAction(context, "com.weather.widget.weatherclockwidget.CLICK_REFRESH");
		}
	}
}
