/*
 * Gives the light sans-serif typeface, in normal style, for widget text.
 */
package com.brinedor.weather.widget.util;

import android.graphics.Typeface;

public class TextStyleUtil {

	public static Typeface getTextTypeface() {
		return Typeface.create("sans-serif-light", Typeface.NORMAL);
	}
}
