/*
 * Checks the launcher screen and the eraser it opens: the gallery pick and its cancel, how the
 * picked photo is shown, erasing with a drag, moving on to FeatherActivity, an unreadable pick,
 * and the button to saved cutouts. The eraser keeps its image, its source and its sizes in static
 * fields, which the tests read directly.
 */
package com.alvera.cutpastephoto.photocut;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;

import com.alvera.cutpastephoto.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** MainActivity (the launcher) and EraserActivity. */
@RunWith(RobolectricTestRunner.class)
public class LaunchFlowTest {
	/**
	 * Each test gets a freshly created launcher screen.
	 */
	private final Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();

	@Test
	public void launcherStartsMainActivity() {
		Intent launch = main.getPackageManager().getLaunchIntentForPackage(main.getPackageName());
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
	}

	@Test
	public void pickedPhotoOpensInEraserAndCancelDoesNothing() throws Exception {
		main.findViewById(R.id.btn_pick).performClick();
		Intent pick = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals("image/*", pick.getType());
		// A cancelled pick comes back with no data intent.
		shadowOf(main).receiveResult(pick, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(main).getNextStartedActivity());

		Uri photo = Uri.fromFile(Flow.image(main, "p.png", 200, 100, Color.RED));
		EraserActivity eraser = Flow.eraser(main, photo);
		assertEquals(photo, EraserActivity.imageSource);
		Bitmap shown = Flow.bitmapOf(eraser.findViewById(R.id.erase_img));
		// The 200x100 photo keeps its 2:1 shape: shown at the eraser's width, its height is half
		// that width.
		assertEquals(EraserActivity.imageWidth, shown.getWidth());
		assertEquals(EraserActivity.imageWidth / 2, EraserActivity.imageHeight);
		assertEquals(Color.RED, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
	}

	@Test
	public void dragErasesUnderTheFingerAndDoneOpensFeather() throws Exception {
		// A JPEG (grey survives its compression exactly) decodes without alpha, as camera photos do.
		EraserActivity eraser = Flow.eraser(main, Uri.fromFile(Flow.image(main, "p.jpg", 200, 100, Color.GRAY)));
		Flow.erase(eraser);
		Bitmap erased = EraserActivity.erasedBitmap;
		// Flow.erase drags along the middle row from x 10 to 100, so x 50 there loses all alpha
		// while row 2 and the right edge keep the grey.
		assertEquals(0, Color.alpha(erased.getPixel(50, erased.getHeight() / 2)));
		assertEquals(Color.GRAY, erased.getPixel(50, 2));
		assertEquals(Color.GRAY, erased.getPixel(erased.getWidth() - 5, erased.getHeight() / 2));
		// Drawing the result over blue shows blue through the hole, so the alpha-less JPEG was
		// given an alpha channel.
		Bitmap behind = Bitmap.createBitmap(erased.getWidth(), erased.getHeight(), Bitmap.Config.ARGB_8888);
		behind.eraseColor(Color.BLUE);
		new Canvas(behind).drawBitmap(erased, 0, 0, null);
		assertEquals(Color.BLUE, behind.getPixel(50, erased.getHeight() / 2));

		eraser.findViewById(R.id.btn_done).performClick();
		Intent done = shadowOf(eraser).getNextStartedActivity();
		assertEquals(FeatherActivity.class.getName(), done.getComponent().getClassName());
		ActivityController<FeatherActivity> feather = Robolectric.buildActivity(FeatherActivity.class, done).setup();
		// FeatherActivity starts from the erased bitmap, hole included.
		assertEquals(0, Color.alpha(FeatherActivity.currentBitmap.getPixel(50, erased.getHeight() / 2)));
		feather.pause().stop().destroy();
		// Destroying FeatherActivity must not recycle the bitmap the eraser still shows.
		assertFalse(Flow.bitmapOf(eraser.findViewById(R.id.erase_img)).isRecycled());
	}

	@Test
	public void unreadablePhotoShowsImportErrorAndCloses() {
		EraserActivity eraser = Flow.eraser(main, Uri.fromFile(new File(main.getCacheDir(), "missing.png")));
		// A missing file finishes the eraser and shows the import_error toast.
		assertTrue(eraser.isFinishing());
		assertEquals(main.getString(R.string.import_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void savedCutoutsButtonOpensBackgroundEditorOnCutouts() {
		main.findViewById(R.id.btn_saved).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(AddBackgroundActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getBooleanExtra("fromMain", false));
	}
}
