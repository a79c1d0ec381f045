/*
 * Stand-in for the main weather app, com.brinedor.temperature.weather: another program, not
 * rebuilt here. It answers the widget's IPC calls with the weather, unit and background that its
 * caller gave it, and with nothing when it was given none. Test side only.
 */
package com.brinedor.temperature.weather;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPackageManager;

public class MainAppStandIn extends ContentProvider {
	public static final String PACKAGE = "com.brinedor.temperature.weather";
	public static final String AUTHORITY = PACKAGE + ".ipc";
	public static WeatherSetModel weather;
	public static WeatherConfig config;
	public static String background;

	/**
	 * Installs the main app's package with a launcher activity and this provider.
	 */
	public static void install(Context context) {
		ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = PACKAGE;
		packageManager.installPackage(info);
		ComponentName launcher = new ComponentName(PACKAGE, PACKAGE + ".MainActivity");
		packageManager.addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		packageManager.addIntentFilterForActivity(launcher, filter);
		Robolectric.setupContentProvider(MainAppStandIn.class, AUTHORITY);
	}

	public static void remove(Context context) {
		ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
		packageManager.removeActivity(new ComponentName(PACKAGE, PACKAGE + ".MainActivity"));
		packageManager.removePackage(PACKAGE);
		ShadowContentResolver.registerProviderInternal(AUTHORITY, null);
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		Bundle answer = new Bundle();
		switch (method) {
		case "getCachedWeather":
			answer.putParcelable("INTENT_KEY_DATA", weather);
			return weather == null ? null : answer;
		case "getConfig":
			answer.putSerializable("KEY_CONFIG", config);
			return config == null ? null : answer;
		case "getWidgetBackground":
			answer.putString("KEY_LASTEST_WIDGET_BACKGROUND", background);
			return background == null ? null : answer;
		default:
			return null;
		}
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
