/*
 * Checks BitmapUtils on bitmaps built in memory or written to the cache folder: loading under a
 * size cap, masking by alpha, trimming transparent borders, fitting into a box and stamping a
 * logo. Each test reads only the sizes and pixels of what comes back.
 */
package com.alvera.cutpastephoto.photocut;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/** The image rules that the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class BitmapUtilsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * ARGB_8888 keeps a full alpha channel, which the mask and trim checks read.
	 */
	private static Bitmap filled(int w, int h, int color) {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return bitmap;
	}

	@Test
	public void loadReadsPlainPathsCapsLongestSideAndTellsNoImageFromMissing() throws Exception {
		File photo = Flow.image(context, "big.png", 1000, 400, Color.RED);
		// A bare path with no scheme must load too; the 1000x400 photo capped at 300 on its
		// longest side becomes 300 by 400*300/1000 = 120.
		Bitmap loaded = BitmapUtils.loadScaledBitmap(Uri.parse(photo.getPath()), context, 300);
		assertEquals(300, loaded.getWidth());
		assertEquals(120, loaded.getHeight());
		assertEquals(Color.RED, loaded.getPixel(10, 10));
		// A cap above the photo's size does not enlarge it.
		assertEquals(1000, BitmapUtils.loadScaledBitmap(Uri.fromFile(photo), context, 2000).getWidth());

		File text = new File(context.getCacheDir(), "text.png");
		try (FileWriter writer = new FileWriter(text)) {
			writer.write("no image");
		}
		// A readable file that is no image yields null, while a missing path throws IOException,
		// so the two cases stay apart.
		assertNull(BitmapUtils.loadScaledBitmap(Uri.fromFile(text), context, 300));
		assertThrows(IOException.class, () -> BitmapUtils.loadScaledBitmap(Uri.parse("/no/such.png"), context, 300));
	}

	@Test
	public void maskKeepsSourceOnlyWhereMaskIsOpaque() {
		// Only column 0 of the mask is opaque, so (0,1) keeps the red source and (1,0) comes out
		// transparent.
		Bitmap mask = filled(2, 2, Color.TRANSPARENT);
		mask.setPixel(0, 0, Color.BLACK);
		mask.setPixel(0, 1, Color.BLACK);
		Bitmap result = BitmapUtils.applyMask(filled(2, 2, Color.RED), mask);
		assertEquals(Color.RED, result.getPixel(0, 1));
		assertEquals(Color.TRANSPARENT, result.getPixel(1, 0));
	}

	@Test
	public void trimCropsToOpaqueBoundsAndKeepsEmptyBitmap() {
		Bitmap bitmap = filled(10, 10, Color.TRANSPARENT);
		// Opaque pixels at (3,4) and (6,5) span x 3..6 and y 4..5, so the crop is 4x2 with (3,4)
		// moved to (0,0).
		bitmap.setPixel(3, 4, Color.RED);
		bitmap.setPixel(6, 5, Color.RED);
		Bitmap trimmed = BitmapUtils.trimTransparent(bitmap);
		assertEquals(4, trimmed.getWidth());
		assertEquals(2, trimmed.getHeight());
		assertEquals(Color.RED, trimmed.getPixel(0, 0));
		// An all-transparent bitmap has no bounds to crop to and keeps its full width.
		assertEquals(10, BitmapUtils.trimTransparent(filled(10, 10, Color.TRANSPARENT)).getWidth());
	}

	@Test
	public void fitKeepsAspectWithinBothSides() {
		// 100x50 into 1080x1605 scales by min(10.8, 32.1) = 10.8, giving 1080x540.
		Bitmap wide = BitmapUtils.fitToScreen(filled(100, 50, Color.RED), 1080, 1605);
		assertEquals(1080, wide.getWidth());
		assertEquals(540, wide.getHeight());
		// 50x100 scales by min(21.6, 16.05) = 16.05, giving 802.5 wide, hence the tolerance of 1
		// around 803.
		Bitmap tall = BitmapUtils.fitToScreen(filled(50, 100, Color.RED), 1080, 1605);
		assertEquals(1605, tall.getHeight());
		assertEquals(803, tall.getWidth(), 1);
	}

	@Test
	public void combineShrinksALargerLogoIntoTheBottomRight() {
		// The checks expect the 200x20 logo to shrink to the 100 wide base: at 100x10 it covers
		// the bottom rows 40..49, so row 45 is red and row 35 stays white.
		Bitmap result = BitmapUtils.combine(filled(100, 50, Color.WHITE), filled(200, 20, Color.RED));
		assertEquals(100, result.getWidth());
		assertEquals(Color.RED, result.getPixel(50, 45));
		assertEquals(Color.WHITE, result.getPixel(50, 35));
	}
}
