/*
 * Walks one widget through its lifetime under Robolectric and prints its state after each step
 * instead of asserting. The steps are: placed without the main app, main app installed, the
 * weather request run, four taps, screen on, and main app removed. MainAppStandIn's static fields
 * decide what the main app answers. WidgetHost places the widget and runs the services that steps
 * start. show reads the widget's texts, visibilities, settings icon, background drawable and any
 * launched activities.
 */
package com.brinedor.weather.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinedor.temperature.weather.MainAppStandIn;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel.WeatherDailyInfo;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.widget.host.WidgetHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: does the launcher's and the system's part for one widget, step by step, and prints
 * what the widget shows after each step. Run: mvn -B -q test -Dtest=WidgetExample
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetExample {
	/**
	 * Robolectric's application; every broadcast, service start and activity start in this run
	 * goes through it.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private View widget;

	@Test
	public void run() throws Exception {
		List<WeatherDailyInfo> days = new ArrayList<>();
		// Five days 86400 seconds apart; max and min drop one degree per day, and the icon ids run
		// 0, 4, 8, 12, 16.
		for (int i = 0; i < 5; i++)
			days.add(new WeatherDailyInfo(1765540800L + i * 86400L, 8.6 - i, 1.2 - i, i * 4));
		MainAppStandIn.weather = new WeatherSetModel(new WeatherModel("Lisbon", "Light rain", 11, 6.8),
				new WeatherDailyModel(days));
		// Unit 0, which WeatherConfig treats as Celsius.
		MainAppStandIn.config = new WeatherConfig(0);
		// The background the main app hands out when asked; the skin tap below requests it.
		MainAppStandIn.background = "src/main/res/mipmap/fog.png";

		// All answers are prepared first, but the main app is not installed yet, so the first
		// print shows the widget without its data.
		widget = WidgetHost.placeWidget();
		show("widget placed, no main app");

		MainAppStandIn.install(app);
		// Installing alone sends no broadcast, so the package broadcast the system would send is
		// handed to InstallationReceiver by WidgetHost.
		WidgetHost.packageBroadcast(Intent.ACTION_PACKAGE_ADDED, MainAppStandIn.PACKAGE);
		show("main app installed");

		// Robolectric only records started services; this actually runs the weather request the
		// earlier steps started.
		WidgetHost.runStartedServices();
		show("weather request ran");

		tap(R.id.iv_refresh, "refresh tapped");
		tap(R.id.iv_skin, "skin tapped");
		tap(R.id.relativeLayout, "widget tapped");
		tap(R.id.iv_setting, "settings tapped");

		// Screen on reaches the receiver App registers at run time; the services it starts run on
		// the next line.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		WidgetHost.runStartedServices();
		show("screen on");

		// The package is removed first and then announced, in the same order as the install.
		MainAppStandIn.remove(app);
		WidgetHost.packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, MainAppStandIn.PACKAGE);
		show("main app removed");
	}

	/**
	 * Clicks the view, runs whatever services the click started, and then prints the widget's
	 * state.
	 */
	private void tap(int viewId, String step) {
		widget.findViewById(viewId).performClick();
		WidgetHost.runStartedServices();
		show(step);
	}

	private void show(String step) {
		System.out.println("== " + step);
		System.out.println("city: " + text(widget, R.id.city) + " | description: " + text(widget, R.id.weather_des)
				+ " | max/min: " + text(widget, R.id.max_min));
		ViewGroup rows = widget.findViewById(R.id.linearLayout);
		for (int i = 0; i < rows.getChildCount(); i++)
			System.out.println("  day row: " + text(rows.getChildAt(i), R.id.item_week) + " " + text(rows.getChildAt(i), R.id.item_temp));
		// The settings slot is printed as the name of the resource its drawable came from, so the
		// output shows which icon was chosen.
		System.out.println("visible: loading_error=" + visible(R.id.loading_error) + " (" + text(widget, R.id.loading_error)
				+ ") progress=" + visible(R.id.progress) + " iv_refresh=" + visible(R.id.iv_refresh)
				+ " | settings slot: " + app.getResources().getResourceEntryName(
						shadowOf(((ImageView) widget.findViewById(R.id.iv_setting)).getDrawable()).getCreatedFromResId())
				+ " | background: " + ((ImageView) widget.findViewById(R.id.widget_background)).getDrawable().getClass().getSimpleName());
		Intent launched;
		// Drains the started activities so each launch is printed once, under the step that caused
		// it.
		while ((launched = shadowOf(app).getNextStartedActivity()) != null)
			System.out.println("launched: " + launched);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private boolean visible(int id) {
		return widget.findViewById(id).getVisibility() == View.VISIBLE;
	}
}
