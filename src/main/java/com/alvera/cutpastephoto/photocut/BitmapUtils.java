/*
 * Static bitmap helpers that keep no state between calls. open reads a Uri as a file or through
 * the content resolver, and decodeBounds and loadScaledBitmap use it to decode a photo within a
 * size limit. fitToScreen scales to a box, and the rest mask, stamp a logo, trim transparent edges
 * or convert dp to pixels.
 */
package com.alvera.cutpastephoto.photocut;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Image helpers shared by the screens: decoding, fitting, masking, stamping and trimming.
 */
public class BitmapUtils {

	/**
	 * A Uri with no scheme or a file: scheme is read as a file path; any other goes through the
	 * content resolver.
	 */
	private static InputStream open(Uri uri, Context context) throws IOException {
		// A null scheme covers plain paths such as "/sdcard/x.png"; those and file: Uris open the
		// path directly, so the content resolver never sees them.
		String scheme = uri.getScheme();
		if (scheme == null || scheme.equals("file"))
			return new FileInputStream(uri.getPath());
		InputStream in = context.getContentResolver().openInputStream(uri);
		// openInputStream can return null; turning that into an IOException gives callers a single
		// failure path.
		if (in == null)
			throw new IOException("Cannot open " + uri);
		return in;
	}

	/**
	 * Only the header is read: with inJustDecodeBounds set, the decoder fills outWidth and
	 * outHeight and returns no pixels, and loadScaledBitmap treats sizes that are not positive as
	 * no image.
	 */
	public static BitmapFactory.Options decodeBounds(Uri uri, Context context) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream in = open(uri, context);
		try {
			BitmapFactory.decodeStream(in, null, options);
		} finally {
			// The stream is closed even when decoding throws; the full decode later opens a fresh
			// stream because this one has been consumed.
			in.close();
		}
		return options;
	}

	/**
	 * Decodes the image so that its longest side is at most maxSize: subsampled first, then
	 * scaled down. Returns null when the data is no image.
	 */
	public static Bitmap loadScaledBitmap(Uri uri, Context context, int maxSize) throws IOException {
		BitmapFactory.Options bounds = decodeBounds(uri, context);
		int longest = Math.max(bounds.outWidth, bounds.outHeight);
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
			return null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inSampleSize = 1;
		// Doubles the power-of-two sample size while the halved result still reaches maxSize: for
		// a 4000 px side and maxSize 1000, 4000/2 and 4000/4 pass but 4000/8 = 500 does not, so
		// inSampleSize is 4 and about 1000 px are decoded. The Math.max keeps a zero or negative
		// maxSize from looping forever.
		while (longest / (options.inSampleSize * 2) >= Math.max(maxSize, 1))
			options.inSampleSize *= 2;
		Bitmap bitmap;
		InputStream in = open(uri, context);
		try {
			bitmap = BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
		if (bitmap == null)
			return null;
		// Subsampling alone leaves the longest side between maxSize and twice it; with maxSize
		// 900, the 4000 px side above decodes to 1000 and is scaled to 900 here.
		if (Math.max(bitmap.getWidth(), bitmap.getHeight()) <= maxSize)
			return bitmap;
		return fitToScreen(bitmap, maxSize, maxSize);
	}

	/**
	 * Scales the bitmap, aspect kept, to the largest size that fits in maxWidth x maxHeight.
	 */
	public static Bitmap fitToScreen(Bitmap bitmap, int maxWidth, int maxHeight) {
		// The smaller ratio wins so both sides fit: 1000x500 into 720x1280 gives min(0.72, 2.56) =
		// 0.72, so 720x360. A smaller bitmap is scaled up, and Math.max keeps a side from rounding
		// to 0.
		float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
				Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
	}

	public static Bitmap loadScaledResource(Context context, int resId, int width, int height) {
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
		// Stretches to exactly width x height, so the aspect ratio is not kept.
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/**
	 * The source's pixels where the mask is opaque, transparent where it is not.
	 */
	public static Bitmap applyMask(Bitmap source, Bitmap mask) {
		Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		// The mask is stretched to the source's full size first; SRC_IN then keeps each source
		// pixel with the mask's alpha at that spot.
		canvas.drawBitmap(mask, null, new Rect(0, 0, source.getWidth(), source.getHeight()), null);
		Paint paint = new Paint();
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(source, 0, 0, paint);
		return result;
	}

	/**
	 * The image with the logo at its bottom-right corner; a logo larger than the image is shrunk
	 * to fit, aspect kept.
	 */
	public static Bitmap combine(Bitmap image, Bitmap logo) {
		// Drawing goes onto a mutable copy, so the passed image is left unchanged.
		Bitmap result = image.copy(Bitmap.Config.ARGB_8888, true);
		// Capped at 1 so a small logo is never enlarged: a 200x40 logo on a 100x50 image gets
		// min(1, 0.5, 1.25) = 0.5, so it is drawn at 100x20 from (0, 30) to (100, 50).
		float scale = Math.min(1f, Math.min((float) image.getWidth() / logo.getWidth(),
				(float) image.getHeight() / logo.getHeight()));
		int w = Math.max(1, (int) (logo.getWidth() * scale));
		int h = Math.max(1, (int) (logo.getHeight() * scale));
		new Canvas(result).drawBitmap(logo, null, new Rect(image.getWidth() - w,
				image.getHeight() - h, image.getWidth(), image.getHeight()), null);
		return result;
	}

	/**
	 * Crops the bitmap to the bounds of its non-transparent pixels; a wholly transparent bitmap is
	 * returned as it is.
	 */
	public static Bitmap trimTransparent(Bitmap bitmap) {
		int width = bitmap.getWidth(), height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		// Bounds start inverted so the first opaque pixel sets all four; if right is still -1
		// after the scan, no pixel had any alpha.
		int left = width, top = height, right = -1, bottom = -1;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// The unsigned shift isolates the alpha byte of each ARGB pixel; any alpha above 0
				// counts as content.
				if ((pixels[y * width + x] >>> 24) != 0) {
					left = Math.min(left, x);
					right = Math.max(right, x);
					top = Math.min(top, y);
					bottom = Math.max(bottom, y);
				}
			}
		}
		if (right < 0)
			return bitmap;
		// Bounds are inclusive, hence the +1: a single opaque pixel at (3, 2) gives a 1x1 bitmap
		// taken at (3, 2).
		return Bitmap.createBitmap(bitmap, left, top, right - left + 1, bottom - top + 1);
	}

	public static int dpToPx(Context context, int dp) {
		// Rounded to the nearest pixel: 30 dp at density 2.625 is 78.75, so 79.
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}
}
