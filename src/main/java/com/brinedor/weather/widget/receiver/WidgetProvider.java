/*
 * Draws the home-screen weather widget and handles the app's own actions sent through sendAction.
 * Weather arrives either as a parcelable extra on the update-weather broadcast or from
 * WeatherDataManager's cache in onUpdate. updateWidget resets every instance with a full update,
 * then adds partial updates for text, icons, background, forecast rows and click targets. The
 * half-hour refresh alarm starts when the widget is enabled or updated; the service updates and
 * the alarm stop when the last instance is removed. Every click target sends an action to
 * WeatherClientService through a PendingIntent with request code 0, told apart only by that
 * action.
 */
package com.brinedor.weather.widget.receiver;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.util.BitmapUtil;
import com.brinedor.weather.widget.util.DateUtil;
import com.brinedor.weather.widget.util.DeviceUtil;
import com.brinedor.weather.widget.util.EventTracker;
import com.brinedor.weather.widget.util.PrefsUtil;
import com.brinedor.weather.widget.util.TextStyleUtil;
import com.brinedor.weather.widget.service.WeatherClientService;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Renders the home-screen widget for all instances of this provider; partial updates are merged
 * into the views that the system holds.
 */
public class WidgetProvider extends AppWidgetProvider {
	/**
	 * Holds the background image path as last read from preferences; updateBackground re-reads it
	 * on each call.
	 */
	private String lastBackground;
	/**
	 * Becomes true once updateWidget has a weather model and is never cleared in this class. While
	 * it is true, onUpdate skips redrawing from the cache.
	 */
	private boolean updating = false;

	/**
	 * The broadcast is limited to this app's package, so only this app's matching receivers get
	 * it. Failures are printed, not thrown.
	 */
	public static void sendAction(Context context, String action) {
		try {
			Intent intent = new Intent(action);
			intent.setPackage(context.getPackageName());
			context.sendBroadcast(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The base class routes the standard widget broadcasts to onUpdate, onEnabled and
		// onDisabled; the switch then handles this app's own actions.
		super.onReceive(context, intent);
		switch (intent.getAction()) {
		case "com.weather.widget.weatherclockwidget.ACTION_UPDATE_WEATHER": {
			// -1 goes in as the widget id, but updateWidget redraws every instance regardless. A
			// missing extra makes it return at once.
			updateWidget(context, -1, intent
					.getParcelableExtra("INTENT_KEY_DATA"));
			break;
		}
		case "com.weather.widget.weatherclockwidget.INSTALLED_MAINAPP": {
			EventTracker.logEvent("激活天气主app");
			// With the main app present, the setting button shows the settings icon and sends
			// CLICK_SETTING, and the widget body sends CLICK_WIDGET.
			showSettingsIcon(context);
			bindWidgetClick(context);
			break;
		}
		case "com.weather.widget.weatherclockwidget.REMOVE_MAINAPP": {
			EventTracker.logEvent("移除主天气app");
			// With the main app gone, the setting button shows the logo and, like the body, sends
			// CLICK_WIDGET.
			showLogoSettings(context);
			bindWidgetClickSafe(context);
			break;
		}
		case "com.weather.widget.weatherclockwidget.CLICK_REFRESH": {
			EventTracker.logEvent("点击刷新按钮");
			showRefreshing(context);
			break;
		}
		case "com.weather.widget.weatherclockwidget.CLICK_SKIN": {
			updateBackground(context);
			break;
		}
		default:
			break;
		}
	}

	private void updateBackground(Context context) {
		// A null or empty preference leaves the current background untouched.
		lastBackground = PrefsUtil.getString(context, "KEY_LASTEST_WIDGET_BACKGROUND", null);
		if (lastBackground != null && !lastBackground.equals("")) {
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
			remoteViews.setImageViewBitmap(R.id.widget_background,
					BitmapUtil.adjustBitmap(BitmapUtil.loadBitmap(lastBackground), 2));
			// The bitmap goes to every instance of this provider, not to a single id.
			ComponentName provider = new ComponentName(context, WidgetProvider.class);
			AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
			widgetManager.partiallyUpdateAppWidget(widgetManager.getAppWidgetIds(provider), remoteViews);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		// This runs on every update pass, so each pass also requests fresh data and restarts the
		// alarm's 30-minute countdown.
		PeriodicRefreshReceiver.schedulePeriodicRefresh(context);

		// Cached data fills the widget only until a real update has run. An empty cache leaves the
		// widget as it was.
		if (!updating) {
			WeatherSetModel wsm = WeatherDataManager.getInstance(context).getCachedWeather();
			if (wsm != null)
			updateWidget(context, 0, wsm);
		}
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		EventTracker.logEvent("添加桌面小部件");
		// Adding the first instance starts the refresh alarm, which also requests weather at once.
		PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {
		EventTracker.logEvent("移除桌面小部件");

		// onDisabled runs after the last instance is gone, so the service updates and the alarm
		// stop together before the base class finishes.
		WeatherClientService.stopUpdates(context);
		PeriodicRefreshReceiver.cancelPeriodicRefresh(context);
		super.onDisabled(context);
	}

	/**
	 * Hide the refresh icon and show loading progress
	 */
	private void showRefreshing(final Context context) {
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
		ComponentName provider = new ComponentName(context, WidgetProvider.class);
		// INVISIBLE keeps the refresh icon's space in the layout while the progress shows in its
		// place.
		remoteViews.setViewVisibility(R.id.iv_refresh, View.INVISIBLE);
		remoteViews.setViewVisibility(R.id.progress, View.VISIBLE);

		//refresh every 30 minutes after click the refresh button
		PeriodicRefreshReceiver.schedulePeriodicRefresh(context);

		// Each click gets a new Timer thread. After 5,000 ms its task restores the refresh icon
		// and hides the progress, whether or not data has arrived, then cancels the timer so its
		// thread ends.
		final Timer timer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
				ComponentName provider = new ComponentName(context, WidgetProvider.class);
				remoteViews.setViewVisibility(R.id.iv_refresh, View.VISIBLE);
				remoteViews.setViewVisibility(R.id.progress, View.GONE);
				AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
				widgetManager.partiallyUpdateAppWidget(widgetManager.getAppWidgetIds(provider), remoteViews);
				timer.cancel();
			}
		};
		timer.schedule(task, 5 * PeriodicRefreshReceiver.ONE_SECOND_MS);

		// This is pushed after the timer is scheduled, but the 5-second delay means the progress
		// shows first.
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
		widgetManager.partiallyUpdateAppWidget(widgetManager.getAppWidgetIds(provider), remoteViews);
	}

	public void updateWidget(Context context, int appWidgetId, WeatherSetModel weatherSetModel) {
		// Nothing is drawn without both models. updating becomes true before the config check, so
		// a missing config still stops cached redraws in onUpdate.
		if (weatherSetModel == null) return;
		WeatherModel weatherModel = weatherSetModel.getWeatherModel();
		if (weatherModel == null) return;
		updating = true;
		WeatherConfig config = App.getInstance().getConfig();
		if (config == null) return;
		ComponentName provider = new ComponentName(context, WidgetProvider.class);
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
		// A full update of the plain layout first, so the held views do not grow with each update.
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
		widgetManager.updateAppWidget(provider, remoteViews);
		// These visibility calls show the weather views and hide the error view, whatever state
		// the layout starts in.
		remoteViews.setViewVisibility(R.id.icon_weather, View.VISIBLE);
		remoteViews.setViewVisibility(R.id.relativeLayout, View.VISIBLE);
		remoteViews.setViewVisibility(R.id.loading_error, View.GONE);

		remoteViews.setTextViewText(R.id.city, weatherModel.getCity());
		remoteViews.setTextViewText(R.id.weather_des, weatherModel.getWeatherDesc());

		// The background goes out as its own partial update to all instances, apart from
		// remoteViews.
		updateBackground(context);

		// The temperature is drawn as a bitmap at this pixel size, in TextStyleUtil's typeface,
		// not as view text.
		int size = context.getResources().getDimensionPixelSize(R.dimen.widget_sp);
		remoteViews.setImageViewResource(R.id.icon_weather, getWeatherIconRes(weatherModel.getWeatherIconID()));
		// Unit 0 uses getCurrentTemp and any other value uses the Fahrenheit getter. The int cast
		// truncates toward zero, so 23.7 shows as 23° and -0.6 as 0°.
		if (config.getTemperatureUnit() == 0) {
			remoteViews.setImageViewBitmap(R.id.temp, BitmapUtil.renderTextBitmap(context,
					String.format(Locale.ENGLISH, "%d°", (int)weatherModel.getCurrentTemp()),
					TextStyleUtil.getTextTypeface(), size, Color.WHITE));
		} else {
			remoteViews.setImageViewBitmap(R.id.temp, BitmapUtil.renderTextBitmap(context,
					String.format(Locale.ENGLISH, "%d°", (int)weatherModel.getCurrentTempFah()),
					TextStyleUtil.getTextTypeface(), size, Color.WHITE));
		}
		// The setting-button and body clicks go out as separate partial updates at once. The skin
		// and refresh clicks land on remoteViews and take effect with the final update.
		bindClickIntents(context, remoteViews);
		WeatherDailyModel weatherDailyModel = weatherSetModel.getDailyModel();
		if (weatherDailyModel != null && weatherDailyModel.getWeathers() != null) {
			List<WeatherDailyModel.WeatherDailyInfo> list;
			// At most five days are used: 7 entries keep the first 5, and 3 entries keep all 3.
			if (weatherDailyModel.getWeathers().size() > 5) {
				list = weatherDailyModel.getWeathers().subList(0, 5);
			} else list = weatherDailyModel.getWeathers();
			// Clearing first keeps forecast rows from piling up across updates.
			remoteViews.removeAllViews(R.id.linearLayout);
			for (int i = 0; i < list.size(); i++) {
				// The first day fills the max/min line. Days 2 to 5 each become a row, so at most
				// four rows are added.
				if (i == 0) {
					WeatherDailyModel.WeatherDailyInfo info = list.get(i);
					if (config.getTemperatureUnit() == 0) {
						remoteViews.setTextViewText(R.id.max_min, String.format(Locale.ENGLISH,
								"%d°/%d°", (int)info.getTempMax(), (int)info.getTempMin()));
					} else {
						remoteViews.setTextViewText(R.id.max_min, String.format(Locale.ENGLISH,
								"%d°/%d°", (int)info.getTempMaxFah(), (int)info.getTempMinFah()));
					}
				} else {
					RemoteViews remoteItem = new RemoteViews(context.getPackageName(), R.layout.item);
					WeatherDailyModel.WeatherDailyInfo info = list.get(i);
					if (config.getTemperatureUnit() == 0) {
						remoteItem.setTextViewText(R.id.item_temp, String.format(Locale.ENGLISH,
								"%d°/%d°", (int)info.getTempMax(), (int)info.getTempMin()));
					} else {
						remoteItem.setTextViewText(R.id.item_temp, String.format(Locale.ENGLISH,
								"%d°/%d°", (int)info.getTempMaxFah(), (int)info.getTempMinFah()));
					}
					// The weekday label comes from the day's getDt value through DateUtil.
					remoteItem.setTextViewText(R.id.item_week, DateUtil.getWeekDay(info.getDt()));
					remoteItem.setImageViewResource(R.id.item_weather, getWeatherIconRes(info.getWeatherIconID()));
					remoteViews.addView(R.id.linearLayout, remoteItem);
				}
			}
		}
		// One partial update carries the text, icon, temperature, forecast and skin/refresh click
		// changes to every instance.
		widgetManager.partiallyUpdateAppWidget(widgetManager.getAppWidgetIds(provider), remoteViews);
	}

	public int getWeatherIconRes(int id) {
		// Ids 1 to 19 map to icons, with several ids sharing one (6 and 7 both give brokenclouds).
		// Any other id, 0 included, falls back to clear.
		int iconRes = R.mipmap.clear;
		switch (id) {
		case 1:iconRes = R.mipmap.nt_clear;break;
		case 2:iconRes = R.mipmap.fewclouds;break;
		case 3:iconRes = R.mipmap.nt_fewclouds;break;
		case 4:iconRes = R.mipmap.scatteredclouds;break;
		case 5:iconRes = R.mipmap.nt_scatteredclouds;break;
		case 6:iconRes = R.mipmap.brokenclouds;break;
		case 7:iconRes = R.mipmap.brokenclouds;break;
		case 8:iconRes = R.mipmap.fog;break;
		case 9:iconRes = R.mipmap.fog;break;
		case 10:iconRes = R.mipmap.hazy;break;
		case 11:iconRes = R.mipmap.rain;break;
		case 12:iconRes = R.mipmap.rain;break;
		case 13:iconRes = R.mipmap.rain;break;
		case 14:iconRes = R.mipmap.rain;break;
		case 15:iconRes = R.mipmap.snow;break;
		case 16:iconRes = R.mipmap.tstorms;break;
		case 17:iconRes = R.mipmap.snow;break;
		case 18:iconRes = R.mipmap.snow;break;
		case 19:iconRes = R.mipmap.rain;break;
		default:break;
		}
		return iconRes;
	}

	/**
	 * If the main app is missing, the launch intent is null; addFlags then throws and the catch
	 * prints it.
	 */
	public void launchMainApp(Context context) {
		try {
			PackageManager packageManager = context.getPackageManager();
			Intent i = packageManager.getLaunchIntentForPackage("com.brinedor.temperature.weather");
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
					Intent.FLAG_ACTIVITY_SINGLE_TOP |
					Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Used when the main app is absent: the setting button shows the logo and sends CLICK_WIDGET
	 * to WeatherClientService.
	 */
	public void showLogoSettings(Context context) {
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
		remoteViews.setImageViewResource(R.id.iv_setting, R.mipmap.weather_logo);
		try {
			remoteViews.setOnClickPendingIntent(R.id.iv_setting, PendingIntent
					.getService(context, 0, new Intent(context, WeatherClientService.class)
					.setAction("com.weather.widget.weatherclockwidget.CLICK_WIDGET"),
							PendingIntent.FLAG_UPDATE_CURRENT));
		} catch (Exception e) {
			e.printStackTrace();
		}
		ComponentName provider = new ComponentName(context, WidgetProvider.class);
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
		widgetManager.partiallyUpdateAppWidget(widgetManager.getAppWidgetIds(provider), remoteViews);
	}

	/**
	 * Used when the main app is present: the setting button shows the settings icon and sends
	 * CLICK_SETTING.
	 */
	public void showSettingsIcon(Context context) {
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
		remoteViews.setImageViewResource(R.id.iv_setting, R.mipmap.icon_settings);
		remoteViews.setOnClickPendingIntent(R.id.iv_setting, PendingIntent
				.getService(context, 0, new Intent(context, WeatherClientService.class)
				.setAction("com.weather.widget.weatherclockwidget.CLICK_SETTING"),
						PendingIntent.FLAG_UPDATE_CURRENT));
		ComponentName provider = new ComponentName(context, WidgetProvider.class);
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
		widgetManager.partiallyUpdateAppWidget(widgetManager.getAppWidgetIds(provider), remoteViews);
	}

	/**
	 * This binds the same click as bindWidgetClick, but a failure building the PendingIntent is
	 * printed and the views are still pushed without the click.
	 */
	public void bindWidgetClickSafe(Context context) {
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
		try {
			remoteViews.setOnClickPendingIntent(R.id.relativeLayout, PendingIntent
					.getService(context, 0, new Intent(context, WeatherClientService.class)
					.setAction("com.weather.widget.weatherclockwidget.CLICK_WIDGET"),
							PendingIntent.FLAG_UPDATE_CURRENT));
		} catch (Exception e) {
			e.printStackTrace();
		}
		ComponentName provider = new ComponentName(context, WidgetProvider.class);
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
		widgetManager.partiallyUpdateAppWidget(widgetManager.getAppWidgetIds(provider), remoteViews);
	}

	/**
	 * The body's intent has the same action and request code as the logo button's, so the two
	 * share one PendingIntent.
	 */
	public void bindWidgetClick(Context context) {
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
		remoteViews.setOnClickPendingIntent(R.id.relativeLayout, PendingIntent
				.getService(context, 0, new Intent(context, WeatherClientService.class)
						.setAction("com.weather.widget.weatherclockwidget.CLICK_WIDGET"),
						PendingIntent.FLAG_UPDATE_CURRENT));
		ComponentName provider = new ComponentName(context, WidgetProvider.class);
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
		widgetManager.partiallyUpdateAppWidget(widgetManager.getAppWidgetIds(provider), remoteViews);
	}

	private void bindClickIntents(Context context, RemoteViews remoteViews) {
		// Each of these calls pushes its own partial update to all instances right away, unlike
		// the skin and refresh bindings below, which wait in the caller's remoteViews.
		if (!DeviceUtil.isMainAppInstalled(context)) {
			showLogoSettings(context);
		} else {
			showSettingsIcon(context);
		}
		if (!DeviceUtil.isMainAppInstalled(context)) {
			bindWidgetClickSafe(context);
		} else {
			bindWidgetClick(context);
		}
		// Skin and refresh clicks both go to WeatherClientService; their distinct actions keep
		// their request-code-0 PendingIntents apart.
		Intent skinIntent = new Intent(context, WeatherClientService.class);
		skinIntent.setAction("com.weather.widget.weatherclockwidget.CLICK_SKIN");
		remoteViews.setOnClickPendingIntent(R.id.iv_skin, PendingIntent
				.getService(context, 0, skinIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		Intent refreshIntent = new Intent(context, WeatherClientService.class);
		refreshIntent.setAction("com.weather.widget.weatherclockwidget.CLICK_REFRESH");
		remoteViews.setOnClickPendingIntent(R.id.iv_refresh, PendingIntent
				.getService(context, 0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT));
	}
}
