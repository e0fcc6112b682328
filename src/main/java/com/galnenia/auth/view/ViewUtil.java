package com.galnenia.auth.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

/**
 * Bitmap helpers for the dialog backgrounds and buttons.
 */
public class ViewUtil
{
	/**
	 * A copy of the bitmap with its corners rounded to the given radius in pixels; outside the
	 * corners it is transparent.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int radius)
	{
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return output;
	}

	/**
	 * The bitmap scaled to width x height pixels, then rounded as getRoundedCornerBitmap does.
	 */
	public static Bitmap getRoundedCornerScaledBitmap(Bitmap bitmap, int radius, int width, int height)
	{
		return getRoundedCornerBitmap(Bitmap.createScaledBitmap(bitmap, width, height, true), radius);
	}
}
