/*
 * Converts between dp and px with the system display density, and between color ints and color
 * strings. toHexString gives an 8-digit #AARRGGBB string that Color.parseColor can read back.
 */
package com.rentevio.drawing.util;

import android.content.res.Resources;
import android.graphics.Color;

public class DrawingUtils {

	/**
	 * Computed once when the class loads, from the system density, so it holds that density
	 * expressed in px.
	 */
	public static final float ONE_DP = dpToPx(1f);

	/** Smallest move, in px on either axis, that adds a point to a stroke. */
	public static final float TOUCH_TOLERANCE = 4f;

	public static float dpToPx(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
	
	public static float pxToDp(float px) {
        return px / Resources.getSystem().getDisplayMetrics().density;
    }
	
	public static int parseColor(String colorString){
		return Color.parseColor(colorString);
	}
	
	public static String toHexString(int color){
		int a = Color.alpha(color);
		int r = Color.red(color);
		int g = Color.green(color);
		int b = Color.blue(color);
		// each channel is padded to two hex digits
		String strA = a > 15 ? Integer.toHexString(a) : ("0" + Integer.toHexString(a));
		String strR = r > 15 ? Integer.toHexString(r) : ("0" + Integer.toHexString(r));
		String strG = g > 15 ? Integer.toHexString(g) : ("0" + Integer.toHexString(g));
		String strB = b > 15 ? Integer.toHexString(b) : ("0" + Integer.toHexString(b));
		// Example: 0x800AFF00 gives a=128 "80", r=10 "0a", g=255 "ff" and b=0 "00", so the result
		// is "#800aff00"; hex letters come out lowercase.
		return "#" + strA + strR + strG + strB;
	}
}
