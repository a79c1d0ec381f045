/*
 * The launcher's and the system's part as app-widget host, where Robolectric leaves it out: an
 * update sent for the provider reaches each of its widgets, partial updates are merged into what
 * the system holds, package broadcasts reach InstallationReceiver, and the services that were
 * started are run (Robolectric only records them). Test side only; robolectric.properties
 * installs the shadow.
 */
package com.brinedor.weather.widget.host;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;

import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.receiver.InstallationReceiver;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.service.WeatherClientService;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@Implements(AppWidgetManager.class)
public class WidgetHost extends ShadowAppWidgetManager {
	private static int placed;
	/** What the system holds for each widget: a full update replaces it, a partial one is merged in. */
	private final Map<Integer, RemoteViews> held = new HashMap<>();

	@Implementation
	protected void updateAppWidget(ComponentName provider, RemoteViews views) {
		for (int id : getAppWidgetIds(provider)) {
			held.put(id, new RemoteViews(views));
			super.updateAppWidget(id, held.get(id));
		}
	}

	@Implementation
	protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
		for (int id : appWidgetIds) {
			held.putIfAbsent(id, new RemoteViews(views.getPackage(), views.getLayoutId()));
			held.get(id).mergeRemoteViews(views);
			super.updateAppWidget(id, held.get(id));
		}
	}

	/**
	 * Places one widget, as the launcher does, and returns its view.
	 */
	public static View placeWidget() {
		ShadowAppWidgetManager manager = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
		placed = manager.createWidget(WidgetProvider.class, R.layout.weather_widget);
		return manager.getViewFor(placed);
	}

	/**
	 * Draws the placed widget again from what the system holds for it, as after a rotation.
	 */
	public static View redraw() {
		ShadowAppWidgetManager manager = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
		manager.reconstructWidgetViewAsIfPhoneWasRotated(placed);
		return manager.getViewFor(placed);
	}

	/**
	 * Robolectric gives manifest receivers their actions but not their data schemes, so the
	 * package broadcast is handed to the receiver as the system would.
	 */
	public static void packageBroadcast(String action, String packageName) {
		new InstallationReceiver().onReceive(RuntimeEnvironment.getApplication(),
				new Intent(action, Uri.parse("package:" + packageName)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Delivers pending broadcasts and runs every started service until nothing is left.
	 */
	public static void runStartedServices() {
		Intent intent;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			// Each start builds a new service and passes start id 1; Android reuses a running
			// service without another onCreate and gives each start a higher id.
			if (intent != null)
				Robolectric.buildService(WeatherClientService.class, intent).create().startCommand(0, 1);
		} while (intent != null);
	}
}
