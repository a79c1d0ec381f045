package com.brinedor.weather.widget.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

	/**
	 * Short weekday name of the day that holds dt, given in seconds since the epoch.
	 */
	public static String getWeekDay(long dt) {
		// Seconds become milliseconds; the default time zone and locale pick the name.
		return new SimpleDateFormat("EEE", Locale.getDefault()).format(new Date(dt * 1000));
	}
}
