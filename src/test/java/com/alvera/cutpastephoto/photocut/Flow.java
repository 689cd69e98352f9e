/*
 * Shared helpers for the Robolectric tests: writing one-colour PNG or JPEG files, walking the app
 * from the launcher through the gallery pick and eraser into FeatherActivity, and sending one- and
 * two-finger touches. settle and waitFor wait on work handed to other threads and then drain the
 * main looper, so posted results run before a test reads them. The navigation helpers read each
 * started intent off the shadow activity, so they must follow the order in which the app starts
 * screens.
 */
package com.alvera.cutpastephoto.photocut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.alvera.cutpastephoto.R;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** Test helpers: photos made on the spot, the app's own flow from the launcher, and touches. */
final class Flow {
	static File image(Context context, String name, int w, int h, int color) throws Exception {
		return image(new File(context.getCacheDir(), name), w, h, color);
	}

	/** A PNG, or a JPEG for a .jpg name, of one colour. */
	static File image(File file, int w, int h, int color) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		// Missing parent folders are made first, so a file can be placed in a folder that does not
		// exist yet.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Quality 100 keeps JPEG loss low; PNG ignores the value.
			bitmap.compress(file.getName().endsWith(".jpg") ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** Makes the folder a link to a place under a plain file, where no folder can be made. */
	static void linkToNowhere(File folder) throws Exception {
		File file = image(new File(folder.getParentFile(), "file.png"), 1, 1, 0);
		// The target lies under file.png, a plain file, so no folder can ever exist there and
		// anything made through the link fails.
		Files.createSymbolicLink(folder.toPath(), new File(file, "x").toPath());
	}

	/** Runs the main looper until the condition holds, for work that a worker thread hands back. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 1000 rounds of 10 ms, about ten seconds, before the assertion reports a timeout.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** Lets the app's worker threads finish, then runs what they handed to the main looper. */
	static void settle() throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().startsWith("Thread-"))
				thread.join();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Builds the activity that the given one started last, with that intent. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Fails at once if the app started some other screen.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Launcher -> pick the photo in the gallery -> the eraser. */
	static EraserActivity eraser(Activity main, Uri photo) {
		main.findViewById(R.id.btn_pick).performClick();
		Intent pick = shadowOf(main).getNextStartedActivity();
		// Answers the gallery intent as if the photo had been chosen.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
		return next(main, EraserActivity.class);
	}

	/** Launcher -> eraser (a 200x100 photo of the colour, a strip erased) -> done -> FeatherActivity. */
	static FeatherActivity feather(int color) throws Exception {
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		EraserActivity eraser = eraser(main, Uri.fromFile(image(main, "photo.png", 200, 100, color)));
		erase(eraser);
		eraser.findViewById(R.id.btn_done).performClick();
		return next(eraser, FeatherActivity.class);
	}

	/** Drags a finger from x 10 to 100 across the middle of the eraser's photo (bitmap pixels). */
	static void erase(EraserActivity eraser) {
		View view = eraser.findViewById(R.id.erase_img);
		// Converts bitmap pixels to view coordinates: a view 540 wide over an image 1080 wide
		// gives scale 0.5, so x 10 becomes 5.
		float scale = view.getWidth() / (float) EraserActivity.imageWidth;
		float y = EraserActivity.imageHeight / 2f * scale;
		touch(view, MotionEvent.ACTION_DOWN, 10 * scale, y);
		touch(view, MotionEvent.ACTION_MOVE, 100 * scale, y);
		touch(view, MotionEvent.ACTION_UP, 100 * scale, y);
	}

	static Bitmap bitmapOf(View view) {
		return ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
	}

	static void touch(View view, int action, float x, float y) {
		// Down and event times are both 0 and no meta keys are held.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/** A two-finger event; action is ACTION_POINTER_DOWN, ACTION_MOVE or ACTION_POINTER_UP. */
	static void touch2(View view, int action, float x0, float y0, float x1, float y1) {
		MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		props[1].id = 1;
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		coords[0].x = x0;
		coords[0].y = y0;
		coords[1].x = x1;
		coords[1].y = y1;
		// Pointer down and up carry the changing pointer's index: ACTION_POINTER_DOWN (5) with
		// index 1 shifted by 8 gives 0x105, the second finger.
		int masked = action == MotionEvent.ACTION_MOVE ? action : action | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		// Two pointers, no meta or button state, precision 1 on both axes, and device, edge flags,
		// source and flags all 0.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, masked, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}
}
