/*
 * Stand-in for the ad network: no ad SDK is available here, so init only notes the call.
 */
package com.alvera.cutpastephoto.helpers;

import android.content.Context;
import android.util.Log;

public class AdsInitializer {
	public static void init(Context context) {
		// Only logs the package name at info level; nothing is set up, so every further call just
		// logs once more.
		Log.i("AdsInitializer", "ads stand-in: no ad network for " + context.getPackageName());
	}
}
