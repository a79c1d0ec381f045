package com.brinedor.weather.widget.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

public class BitmapUtil {

	public static Bitmap loadBitmap(String path) {
		return path == null ? null : BitmapFactory.decodeFile(path);
	}

	/**
	 * Scales the bitmap down n times, to keep the widget's update small.
	 */
	public static Bitmap adjustBitmap(Bitmap bitmap, int n) {
		if (bitmap == null) return null;
		// Example: 1080x540 with n = 4 gives 270x135; max(1, …) keeps a side above 0, and n = 0
		// throws.
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / n),
				Math.max(1, bitmap.getHeight() / n), true);
	}

	/**
	 * Draws the text into a bitmap just big enough for it, so the widget can show any typeface.
	 */
	public static Bitmap renderTextBitmap(Context context, String text, Typeface typeface, int textSizePx, int color) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTypeface(typeface);
		paint.setTextSize(textSizePx);
		paint.setColor(color);
		Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, (int) Math.ceil(paint.measureText(text))),
				Math.max(1, metrics.descent - metrics.ascent), Bitmap.Config.ARGB_8888);
		new Canvas(bitmap).drawText(text, 0, -metrics.ascent, paint);
		return bitmap;
	}
}
