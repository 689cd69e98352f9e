/*
 * Only asks the given root view to be laid out again on the next pass; the context is not used.
 */
package com.alvera.cutpastephoto.helpers;

import android.content.Context;
import android.view.View;

/**
 * Asks the screen's view tree for a fresh layout pass once it has been inflated.
 */
public class LayoutInitializer {
	public static void init(Context context, View rootView) {
		rootView.requestLayout();
	}
}
