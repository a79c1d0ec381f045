/*
 * Checks the widget's jobs end to end under Robolectric. Covered are weather arriving by
 * broadcast, the Celsius and Fahrenheit units, the periodic alarm, the settings-slot swap on
 * install and removal, the four taps, the screen-on limit, and the parcel round trip.
 * MainAppStandIn's static answers are reset before each test. WidgetHost places and redraws the
 * widget and runs started services, which Robolectric alone only records. Most tests place the
 * widget, change the main app's answers, then act and read the widget's views.
 */
package com.brinedor.weather.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinedor.temperature.weather.MainAppStandIn;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.widget.host.WidgetHost;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.service.WeatherClientService;
import com.brinedor.weather.widget.util.PrefsUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private View widget;

	/** Weather for a city with the given number of days, from Friday 2025-12-12 noon UTC on. */
	static WeatherSetModel weather(String city, int days) {
		List<WeatherDailyModel.WeatherDailyInfo> list = new ArrayList<>();
		// Days are 86400 seconds apart. Day i has max 9.9 − i and min 1.2 − i, so day 1 is 8.9/0.2
		// and is expected to show as 8°/0°. Every day gets icon 11.
		for (int i = 0; i < days; i++)
			list.add(new WeatherDailyModel.WeatherDailyInfo(1765540800L + i * 86400L, 9.9 - i, 1.2 - i, 11));
		return new WeatherSetModel(new WeatherModel(city, "Light rain", 11, 6.8), new WeatherDailyModel(list));
	}

	@Before
	public void setUp() {
		// Static fields outlive a test, so each one is reset here; a null background makes the
		// main app answer with nothing for it.
		MainAppStandIn.weather = weather("Oslo", 5);
		MainAppStandIn.config = new WeatherConfig(0);
		MainAppStandIn.background = null;
	}

	/**
	 * The main app is installed before placing only when mainApp is true; the services started by
	 * placing are run either way.
	 */
	private void place(boolean mainApp) {
		if (mainApp) MainAppStandIn.install(app);
		widget = WidgetHost.placeWidget();
		WidgetHost.runStartedServices();
	}

	private void tap(int id) {
		widget.findViewById(id).performClick();
		WidgetHost.runStartedServices();
	}

	private String text(int id) {
		return ((TextView) widget.findViewById(id)).getText().toString();
	}

	private int visibility(int id) {
		return widget.findViewById(id).getVisibility();
	}

	private String settingsIcon() {
		ImageView view = widget.findViewById(R.id.iv_setting);
		// Maps the drawable back to its resource entry name, so tests compare icon names rather
		// than ids.
		return app.getResources().getResourceEntryName(shadowOf(view.getDrawable()).getCreatedFromResId());
	}

	private ShadowAlarmManager alarms() {
		return shadowOf(app.getSystemService(AlarmManager.class));
	}

	private void weatherArrives(WeatherSetModel weather) {
		// Sends exactly what WeatherClientService broadcasts, without going through the main app.
		// The main looper is then idled so the receiver runs before the asserts.
		app.sendBroadcast(new Intent("com.weather.widget.weatherclockwidget.ACTION_UPDATE_WEATHER")
				.setPackage(app.getPackageName()).putExtra("INTENT_KEY_DATA", weather));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Placed without the main app, so only the broadcast brings weather. Today's 9.9 and 1.2 show
	 * as 9°/1°. Of five days, today fills the top section and the next four become rows, and row 0
	 * is the following day.
	 */
	@Test
	public void weatherArrivesShowsTodayAndFourDays() {
		place(false);
		MainAppStandIn.install(app);
		weatherArrives(weather("Bergen", 5));
		assertEquals("Bergen", text(R.id.city));
		assertEquals("Light rain", text(R.id.weather_des));
		assertEquals("9°/1°", text(R.id.max_min));
		assertEquals(View.GONE, visibility(R.id.loading_error));
		ViewGroup rows = widget.findViewById(R.id.linearLayout);
		assertEquals(4, rows.getChildCount());
		assertEquals("Sat", ((TextView) rows.getChildAt(0).findViewById(R.id.item_week)).getText());
		assertEquals("8°/0°", ((TextView) rows.getChildAt(0).findViewById(R.id.item_temp)).getText());
	}

	@Test
	public void fahrenheitIsComputedAndTruncatedAndDaysAreCutToFour() {
		place(true);
		// The unit changes only after placing, so the test expects it to be read when weather
		// arrives. 9.9 °C is 49.82 °F and 1.2 °C is 34.16 °F, shown cut down to 49°/34°; seven
		// days still give four rows.
		MainAppStandIn.config = new WeatherConfig(1);
		weatherArrives(weather("Bergen", 7));
		assertEquals("49°/34°", text(R.id.max_min));
		assertEquals(4, ((ViewGroup) widget.findViewById(R.id.linearLayout)).getChildCount());
	}

	/**
	 * Without the main app the error view shows. After install, firing the alarm's PendingIntent
	 * and running the service it starts brings in the main app's city, so the alarm must exist
	 * even when placing happened without the main app.
	 */
	@Test
	public void weatherRequestAndAlarmShowTheMainAppsWeather() throws Exception {
		place(false);
		assertEquals(View.VISIBLE, visibility(R.id.loading_error));
		MainAppStandIn.install(app);
		alarms().peekNextScheduledAlarm().operation.send();
		WidgetHost.runStartedServices();
		assertEquals("Oslo", text(R.id.city));
	}

	/**
	 * The alarm repeats every 1800000 ms (30 minutes) and its intent targets WeatherClientService.
	 * Sending the disabled broadcast straight to the provider must leave no alarm behind.
	 */
	@Test
	public void placingSetsTheAlarmAndShowsCachedWeatherRemovingCancelsIt() {
		place(true);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertEquals(1800000L, alarm.interval);
		assertEquals(WeatherClientService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		assertEquals("Oslo", text(R.id.city));
		new WidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
		assertNull(alarms().peekNextScheduledAlarm());
	}

	@Test
	public void mainAppInstalledAndRemovedSwapTheSettingsSlot() {
		place(false);
		MainAppStandIn.install(app);
		WidgetHost.packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.other");
		assertEquals("weather_logo", settingsIcon());
		assertNull(shadowOf(app).getNextStartedActivity());
		WidgetHost.packageBroadcast(Intent.ACTION_PACKAGE_ADDED, MainAppStandIn.PACKAGE);
		// Reading after a redraw checks that the icon reached what the system holds, not only the
		// current view.
		widget = WidgetHost.redraw();
		assertEquals("icon_settings", settingsIcon());
		assertEquals(MainAppStandIn.PACKAGE, shadowOf(app).getNextStartedActivity().getPackage());
		MainAppStandIn.remove(app);
		WidgetHost.packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, MainAppStandIn.PACKAGE);
		assertEquals("weather_logo", settingsIcon());
	}

	/**
	 * The tap shows progress in place of the refresh icon and runs a weather request, so the new
	 * city appears. A later CLICK_REFRESH and a redraw must still leave the new city in place.
	 */
	@Test
	public void refreshTapShowsProgressAndRequestsWeather() {
		place(true);
		MainAppStandIn.weather = weather("Tromsø", 5);
		tap(R.id.iv_refresh);
		assertEquals(View.VISIBLE, visibility(R.id.progress));
		assertEquals(View.INVISIBLE, visibility(R.id.iv_refresh));
		assertEquals("Tromsø", text(R.id.city));
		new WidgetProvider().onReceive(app, new Intent("com.weather.widget.weatherclockwidget.CLICK_REFRESH"));
		widget = WidgetHost.redraw();
		assertEquals("Tromsø", text(R.id.city));
	}

	/**
	 * With no background from the main app, the tap leaves a non-bitmap drawable. Once a path is
	 * given, the tap stores it under KEY_LASTEST_WIDGET_BACKGROUND and shows it as a bitmap, and
	 * it survives redraws and new weather.
	 */
	@Test
	public void skinTapAppliesTheMainAppsBackground() {
		place(true);
		tap(R.id.iv_skin);
		assertFalse(((ImageView) widget.findViewById(R.id.widget_background)).getDrawable() instanceof BitmapDrawable);
		MainAppStandIn.background = "src/main/res/mipmap/fog.png";
		tap(R.id.iv_skin);
		assertEquals(MainAppStandIn.background, PrefsUtil.getString(app, "KEY_LASTEST_WIDGET_BACKGROUND", null));
		assertTrue(((ImageView) widget.findViewById(R.id.widget_background)).getDrawable() instanceof BitmapDrawable);
		widget = WidgetHost.redraw();
		// The background update must not have replaced the weather the system holds for the
		// widget.
		assertEquals("Oslo", text(R.id.city));
		weatherArrives(weather("Bergen", 5));
		widget = WidgetHost.redraw();
		assertTrue(((ImageView) widget.findViewById(R.id.widget_background)).getDrawable() instanceof BitmapDrawable);
	}

	/**
	 * Widget and settings taps each start an activity in the main app's package. Once the main app
	 * is removed, a widget tap starts nothing.
	 */
	@Test
	public void widgetAndSettingsTapsLaunchTheMainAppWhenInstalled() {
		place(true);
		widget = WidgetHost.redraw();
		tap(R.id.relativeLayout);
		assertEquals(MainAppStandIn.PACKAGE, shadowOf(app).getNextStartedActivity().getPackage());
		tap(R.id.iv_setting);
		assertEquals(MainAppStandIn.PACKAGE, shadowOf(app).getNextStartedActivity().getPackage());
		MainAppStandIn.remove(app);
		tap(R.id.relativeLayout);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void screenOnRefreshesAtMostOnceInTenMinutes() {
		place(true);
		MainAppStandIn.weather = weather("Tromsø", 5);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		WidgetHost.runStartedServices();
		assertEquals("Tromsø", text(R.id.city));
		MainAppStandIn.weather = weather("Bodø", 5);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		WidgetHost.runStartedServices();
		assertEquals("Tromsø", text(R.id.city));
	}

	/**
	 * Writes a model to a parcel, rewinds and reads it back, then checks that an icon id with no
	 * mapping gives the clear icon.
	 */
	@Test
	public void weatherSetModelSurvivesAParcelAndUnknownIconsFallBackToClear() {
		Parcel parcel = Parcel.obtain();
		weather("Oslo", 5).writeToParcel(parcel, 0);
		// Without rewinding, reading would start at the end of the data just written.
		parcel.setDataPosition(0);
		WeatherSetModel copy = WeatherSetModel.CREATOR.createFromParcel(parcel);
		assertEquals("Oslo", copy.getWeatherModel().getCity());
		// Compared with zero tolerance, so day 4's min, 1.2 − 4, must come back exactly.
		assertEquals(1.2 - 4, copy.getDailyModel().getWeathers().get(4).getTempMin(), 0);
		assertEquals(R.mipmap.clear, new WidgetProvider().getWeatherIconRes(42));
	}
}
