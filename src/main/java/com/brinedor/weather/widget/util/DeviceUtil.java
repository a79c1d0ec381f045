/*
 * Answers two device questions: whether the main weather app's package is installed, found by
 * asking the package manager for it, and whether the user has unlocked the device since boot.
 */
package com.brinedor.weather.widget.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.UserManager;

public class DeviceUtil {

	public static boolean isMainAppInstalled(Context context) {
		try {
			context.getPackageManager().getPackageInfo("com.brinedor.temperature.weather", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * False until the user unlocks the device after a boot.
	 */
	public static boolean isAppReady(Context context) {
		return context.getSystemService(UserManager.class).isUserUnlocked();
	}
}
