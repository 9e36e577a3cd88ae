/*
 * Loads Roboto Regular from the app's assets anew on every call.
 */
package com.alvano.util;

import android.content.Context;
import android.graphics.Typeface;

/**
 * The app's fonts, from its assets.
 */
public class TYPEFACE {

	public static Typeface RobotoRegular(Context context) {
		return Typeface.createFromAsset(context.getAssets(),
				"fonts/Roboto-Regular.ttf");
	}
}
