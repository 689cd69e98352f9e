/*
 * Copies the display's pixel width and height into two static fields that any code may read
 * afterwards; both hold 0 until init has run, and the root view is never consulted.
 */
package com.alvera.cutpastephoto.helpers;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * Reads the display size of the screen whose root view is given.
 */
public class DisplayHelper {
	public static int screenWidth, screenHeight;

	public static void init(Context context, View rootView) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
	}
}
