/*
 * Decodes the Uri from the launching intent to fit the screen width and the height less 105 dp,
 * keeps a mutable copy and erases it in place with a clearing stroke that follows the finger. The
 * static fields hand the Uri, the bitmap and its size to later screens. erasedBitmap first points
 * at the working bitmap and is replaced by a copy when Done opens FeatherActivity. A photo that
 * fails to load shows an error toast and closes the screen.
 */
package com.alvera.cutpastephoto.photocut;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.alvera.cutpastephoto.R;

/**
 * Shows the picked photo over the checker and erases its background where a finger is dragged.
 * The erased bitmap and the photo's Uri stay in statics for the screens that follow.
 */
public class EraserActivity extends Activity {
	public static Bitmap erasedBitmap;
	public static Uri imageSource;
	/**
	 * Pixel size of the working bitmap, also used to map touches from view coordinates to bitmap
	 * coordinates.
	 */
	public static int imageWidth, imageHeight;
	/**
	 * 1 to 6 pick tbg to tbg5 as the checker behind the cut-out.
	 */
	public static int backgroundIndex = 1;

	/**
	 * Mutable bitmap that eraseCanvas draws into and the ImageView shows, so strokes appear after
	 * invalidate.
	 */
	private Bitmap workBitmap;
	private Canvas eraseCanvas;
	private final Paint brush = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float lastX, lastY;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_eraser);
		imageSource = getIntent().getData();
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int height = metrics.heightPixels - BitmapUtils.dpToPx(this, 105);
		Bitmap photo = null;
		try {
			// The decode limit is the larger of the width and the free height, so the result may
			// still be too tall or too wide; fitToScreen below fits both sides.
			photo = BitmapUtils.loadScaledBitmap(imageSource, this, Math.max(metrics.widthPixels, height));
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (photo == null) {
			Toast.makeText(this, getString(R.string.import_error), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// The copy is mutable, which a Canvas needs.
		workBitmap = BitmapUtils.fitToScreen(photo, metrics.widthPixels, height).copy(Bitmap.Config.ARGB_8888, true);
		// Photos can decode without alpha; marking the bitmap as having alpha lets the CLEAR
		// strokes show as transparent.
		workBitmap.setHasAlpha(true);
		erasedBitmap = workBitmap;
		imageWidth = workBitmap.getWidth();
		imageHeight = workBitmap.getHeight();
		eraseCanvas = new Canvas(workBitmap);
		// CLEAR sets covered pixels to fully transparent, so the stroke removes pixels instead of
		// painting; the round cap makes a single tap erase a dot.
		brush.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		brush.setStyle(Paint.Style.STROKE);
		brush.setStrokeCap(Paint.Cap.ROUND);
		brush.setStrokeWidth(BitmapUtils.dpToPx(this, 30));

		ImageView imageView = (ImageView) findViewById(R.id.erase_img);
		imageView.setImageBitmap(workBitmap);
		imageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// The view may be drawn at another size than the bitmap, so the touch is scaled.
				float x = event.getX() * imageWidth / Math.max(1, view.getWidth());
				// For a view 540 px wide showing a 1080 px bitmap, a touch at x 100 maps to 200;
				// Math.max avoids dividing by zero before layout.
				float y = event.getY() * imageHeight / Math.max(1, view.getHeight());
				// On down, the last point is the touch itself, so the first segment is a dot
				// rather than a line from the previous stroke's end.
				if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
					lastX = x;
					lastY = y;
				}
				eraseCanvas.drawLine(lastX, lastY, x, y, brush);
				lastX = x;
				lastY = y;
				view.invalidate();
				return true;
			}
		});
		findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// FeatherActivity recycles the bitmap it was given when it closes, so it gets a copy.
				erasedBitmap = workBitmap.copy(Bitmap.Config.ARGB_8888, true);
				startActivity(new Intent(EraserActivity.this, FeatherActivity.class));
			}
		});
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}
}
