/*
 * Reacts to the system's package added and removed broadcasts, acting only when the package in the
 * intent's data is the main weather app. An install logs an event, tells the widget through
 * sendAction and, if the main app checks as installed, launches it and starts the periodic
 * refresh. A removal only logs and tells the widget.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.brinedor.weather.widget.util.DeviceUtil;
import com.brinedor.weather.widget.util.EventTracker;

public class InstallationReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Package broadcasts name the package in a package: URI, so without data there is nothing
		// to match.
		if ((intent == null) || (intent.getData() == null))
			return;
		String action = intent.getAction();
		String packageName = intent.getData().getSchemeSpecificPart();

		switch (action) {
		case Intent.ACTION_PACKAGE_ADDED: {
			if ("com.brinedor.temperature.weather".equals(packageName)) {
				EventTracker.logEvent("激活天气主app");
				WidgetProvider.sendAction(context, "com.weather.widget.weatherclockwidget.INSTALLED_MAINAPP");
				if (DeviceUtil.isMainAppInstalled(context)) {
					PackageManager packageManager = context.getPackageManager();
					// A null launch intent makes addFlags throw; the empty catch swallows it so
					// the scheduling below still runs.
					try {
						Intent i = packageManager.getLaunchIntentForPackage("com.brinedor.temperature.weather");
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
								Intent.FLAG_ACTIVITY_SINGLE_TOP |
								Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(i);
					} catch (Exception e) {
					}
					PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
				}
			}
			break;
		}
		case Intent.ACTION_PACKAGE_REMOVED: {
			if ("com.brinedor.temperature.weather".equals(packageName)) {
				EventTracker.logEvent("移除主天气app");
				WidgetProvider.sendAction(context, "com.weather.widget.weatherclockwidget.REMOVE_MAINAPP");
			}
			break;
		}
		}
	}
}
