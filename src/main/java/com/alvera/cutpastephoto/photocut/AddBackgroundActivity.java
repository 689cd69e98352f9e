/*
 * Builds a composite picture from a background and layers of stickers, text and cut-out images,
 * then saves it as a file and opens a sharing screen. The background is a bundled drawable, a
 * gallery or camera photo, or a plain colour. It is drawn by imageView inside canvasLayout, which
 * is resized to the background bitmap. Stickers, text stickers and imported images go into
 * stickerLayer, and DragTouchListener reports touches on them back through onTouchCallback. Saving
 * draws canvasLayout into resultBitmap, merges it with a snapshot of logoLayout on a worker
 * thread, and writes the file. The worker hands savedPath to the progress dialog's dismiss
 * listener, which either reports an error or starts ShareActivity.
 */
package com.alvera.cutpastephoto.photocut;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alvera.cutpastephoto.R;
import com.alvera.cutpastephoto.helpers.AdsInitializer;
import com.alvera.cutpastephoto.helpers.DisplayHelper;
import com.alvera.cutpastephoto.helpers.LayoutInitializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * Implementing TouchCallback lets every DragTouchListener created here report the touched view, so
 * the activity can raise it and show or hide the delete button.
 */
public class AddBackgroundActivity extends Activity implements OnClickListener,
		DragTouchListener.TouchCallback {
	/**
	 * Set in onCreate to the window's root view before DisplayHelper and LayoutInitializer are
	 * initialised with it; being static, it outlives this instance.
	 */
	public static View rootView;
	private Animation slideUpAnim, slideDownAnim, scaleAnim, zoomOutAnim,
			zoomInAnim;
	private int screenWidth;
	private RelativeLayout mainLayout, canvasLayout, stickerLayer,
			resContainer;
	/**
	 * Holds the trimmed capture of canvasLayout from the save button until the worker thread
	 * combines it with the logo; onDestroy recycles it and clears it.
	 */
	public static Bitmap resultBitmap;
	/**
	 * currentBitmap is the background shown in imageView. logoBitmap is a copy of logoLayout's
	 * drawing cache, recycled by the save worker after combining.
	 */
	private Bitmap currentBitmap, logoBitmap;
	/**
	 * Written by the save worker thread and read by the dialog's dismiss listener; null signals
	 * that the directory or file could not be written.
	 */
	private String savedPath;
	/**
	 * File URI handed to the camera as EXTRA_OUTPUT; request 9062 reads the photo back from here
	 * because the result intent is not consulted for it.
	 */
	Uri cameraUri;
	private ImageView imageView;
	private ImageButton deleteButton;
	private ImageButton upDownButton;
	private Button galleryButton, cameraButton, colorButton;
	private RecyclerView stickerRecycler, cutoutRecycler;
	private TextView noImageText;
	/**
	 * One request code serves both new text and re-edited text; onActivityResult tells them apart
	 * with editingExisting.
	 */
	int textRequestCode = 234;
	private File cameraFile = null;
	/**
	 * canvasHeight is the screen height minus 105dp, the tallest a background may be fitted to.
	 * bgColor starts white and seeds the colour picker with the last chosen colour.
	 */
	private int canvasHeight, bgColor = Color.WHITE;

	private GestureDetector gestureDetector;
	/**
	 * Index matches selectedTab: 0 is the cutout tab, 1 the background tab, 2 the sticker tab.
	 */
	private View[] tabViews = new View[3];
	/**
	 * Set by a double tap on a text sticker so the next text result updates that sticker instead
	 * of adding a new one; cleared on both OK and cancel.
	 */
	private boolean editingExisting = false;
	private LinearLayout logoLayout;
	private Button bgButton1, bgButton2, bgButton3, bgButton4, bgButton5,
			bgButton6, bgButton7, bgButton8, bgButton9, bgButton10,
			bgButton11, bgButton12, bgButton13, bgButton14, bgButton15,
			bgButton16, bgButton18, bgButton19, bgButton20, bgButton21,
			bgButton22, bgButton23, bgButton24, bgButton25;
	private HorizontalScrollView bgContainer;

	private CutoutAdapter cutoutAdapter;
	private StickerAdapter stickerAdapter;
	/**
	 * Handles three requests. 9072 is a gallery pick, 9062 a camera shot and textRequestCode the
	 * text editor; for the first two, results other than RESULT_OK are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == 9072) {
				try {
					// The image is first scaled against mainLayout's width, then fitted inside
					// screenWidth by canvasHeight. canvasLayout takes exactly the bitmap's size,
					// so a later capture covers only the picture, and a transparent background
					// replaces any colour chosen before.
					currentBitmap = BitmapUtils.loadScaledBitmap(data.getData(), this,
							mainLayout.getWidth());
					if (currentBitmap != null) {
						currentBitmap = BitmapUtils.fitToScreen(currentBitmap,
								screenWidth, canvasHeight);
						imageView.setImageBitmap(currentBitmap);
						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
								currentBitmap.getWidth(),
								currentBitmap.getHeight());
						lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
						canvasLayout.setLayoutParams(lp);
						canvasLayout.setBackgroundColor(Color.TRANSPARENT);
					} else
						throw new Exception();
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(
							this,
							getResources().getString(R.string.import_error),
							Toast.LENGTH_SHORT).show();
				}

			}
			// The camera branch reads from cameraUri, which was set in openCamera, because the
			// photo was written to that file.
			if (requestCode == 9062) {
				try {
					currentBitmap = BitmapUtils.loadScaledBitmap(cameraUri, this,
							mainLayout.getWidth());
					if (currentBitmap != null) {
						currentBitmap = BitmapUtils.fitToScreen(currentBitmap,
								screenWidth, canvasHeight);
						imageView.setImageBitmap(currentBitmap);
						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
								currentBitmap.getWidth(),
								currentBitmap.getHeight());
						lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
						canvasLayout.setLayoutParams(lp);
						canvasLayout.setBackgroundColor(Color.TRANSPARENT);
						canvasLayout.invalidate();
					} else
						throw new Exception();
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(
							this,
							getResources().getString(R.string.import_error),
							Toast.LENGTH_SHORT).show();
				}

			}

			// Rebuilds the text settings from the editor's extras; each key missing from the
			// result falls back to the default given here.
			if (requestCode == textRequestCode) {
				Bundle bundle = data.getExtras();
				TextStickerInfo info = new TextStickerInfo();
				info.setX(bundle.getInt("X", 0));
				info.setY(bundle.getInt("Y", 0));
				info.setWidth(bundle.getInt("wi", BitmapUtils.dpToPx(this, 200)));
				info.setHeight(bundle.getInt("he", BitmapUtils.dpToPx(this, 200)));
				info.setText(bundle.getString("text", ""));
				info.setFontName(bundle.getString("fontName", ""));
				info.setTextColor(bundle.getInt("tColor", Color.parseColor("#4149b6")));
				info.setTextAlpha(bundle.getInt("tAlpha", 100));
				info.setShadowColor(bundle.getInt("shadowColor", Color.parseColor("#7641b6")));
				info.setShadowProgress(bundle.getInt("shadowProg", 5));
				info.setBgColor(bundle.getInt("bgColor", Color.TRANSPARENT));
				info.setBgDrawable(bundle.getString("bgDrawable", "0"));
				info.setBgAlpha(bundle.getInt("bgAlpha", 255));
				info.setRotation(bundle.getFloat("rotation", 0));

				// Edits the last child of stickerLayer, which onDoubleTap also read from. That
				// child is the sticker whose info was sent to the editor, provided nothing was
				// added or raised in between.
				if (editingExisting) {
					TextStickerView textView = (TextStickerView) stickerLayer
							.getChildAt(stickerLayer.getChildCount() - 1);
					textView.setTextInfo(info);
					editingExisting = false;
				} else {
					TextStickerView textSticker = new TextStickerView(this);
					stickerLayer.addView(textSticker);
					textSticker.setTextInfo(info);
					// Only text stickers receive the gesture detector, so only they reopen the
					// editor on double tap.
					textSticker
							.setOnTouchListener(new DragTouchListener()
									.setDraggable(true).setCallback(this)
									.setGestureDetector(gestureDetector));
				}
			}
		} else {
			// A cancelled editor clears the flag; otherwise the next new text would overwrite the
			// top child.
			if (requestCode == textRequestCode) {
				editingExisting = false;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View view) {
		// Routes the panel toggle, delete, text and the three tab buttons; the listeners set in
		// onCreate handle all other buttons.
		switch (view.getId()) {
		case R.id.btn_up_down:
			if (resContainer.getVisibility() == View.VISIBLE)
				hideOptionsPanel();
			else
				showOptionsPanel();
			break;
		case R.id.btn_delete:
			// Deletes the top child of stickerLayer. onTouchCallback brings each touched view to
			// the front, so this is the last touched sticker; it is removed by
			// RemoveViewOnAnimationEnd when the zoom-in animation ends.
			deleteButton.setVisibility(Button.GONE);
			View child = stickerLayer.getChildAt(stickerLayer.getChildCount()-1);
			child.startAnimation(zoomInAnim);
			zoomInAnim.setAnimationListener(new RemoveViewOnAnimationEnd(child));
			break;
		case R.id.btn_text:
			deleteButton.setVisibility(Button.GONE);
			openTextEditor();
			break;
		case R.id.btn_sticker:
			// A tab reacts only when the panel is hidden or another tab is selected, so pressing
			// the current tab while the panel is open does nothing. Each tab shows exactly one of
			// the three containers.
			if (resContainer.getVisibility() == View.GONE || selectedTab != 2) {
				selectedTab = 2;
				selectTab(R.id.btn_sticker_lay);
				cutoutRecycler.setVisibility(View.GONE);
				bgContainer.setVisibility(View.GONE);
				stickerRecycler.setVisibility(View.VISIBLE);
				noImageText.setVisibility(View.GONE);
				showOptionsPanel();
			}
			break;
		case R.id.btn_bg:
			if (resContainer.getVisibility() == View.GONE || selectedTab != 1) {
				selectedTab = 1;
				selectTab(R.id.btn_bg_lay);
				cutoutRecycler.setVisibility(View.GONE);
				bgContainer.setVisibility(View.VISIBLE);
				stickerRecycler.setVisibility(View.GONE);
				noImageText.setVisibility(View.GONE);
				showOptionsPanel();
			}
			break;
		case R.id.btn_cutout:
			if (resContainer.getVisibility() == View.GONE || selectedTab != 0) {
				selectedTab = 0;
				selectTab(R.id.btn_cutout_lay);
				cutoutRecycler.setVisibility(View.VISIBLE);
				bgContainer.setVisibility(View.GONE);
				stickerRecycler.setVisibility(View.GONE);
				// With no saved images to list, a message replaces the empty cutout list.
				if(cutoutAdapter.getItemCount()==0)
					noImageText.setVisibility(View.VISIBLE);
				else
					noImageText.setVisibility(View.GONE);
				showOptionsPanel();
			}
			break;
		
		default:
			break;
		}
	}

	/**
	 * Starts at 0, the cutout tab, by Java's default, although no tab is highlighted until one is
	 * pressed.
	 */
	private int selectedTab;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_background);
		rootView = getWindow().getDecorView().getRootView();
		DisplayHelper.init(getApplicationContext(), rootView);
		LayoutInitializer.init(getApplicationContext(), rootView); // Initialize all layouts
		AdsInitializer.init(getApplicationContext());
		// Each animation is loaded once and reused. zoomInAnim's listener is replaced on every
		// delete, and slideDownAnim's on every hide.
		slideUpAnim = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.slide_up1);
		slideDownAnim = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.slide_down1);
		zoomOutAnim = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.scale_zoom_out);
		zoomInAnim = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.scale_zoom_in);
		scaleAnim = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.scale_anim1);
		upDownButton = (ImageButton) findViewById(R.id.btn_up_down);
		resContainer = (RelativeLayout) findViewById(R.id.res_container);
		stickerLayer = (RelativeLayout) findViewById(R.id.txt_sticker_rel);
		logoLayout = (LinearLayout) findViewById(R.id.logo_ll);
		canvasLayout = (RelativeLayout) findViewById(R.id.rel);
		mainLayout = (RelativeLayout) findViewById(R.id.main_rel);
		colorButton = (Button) findViewById(R.id.colorback);
		cameraButton = (Button) findViewById(R.id.cam1);
		galleryButton = (Button) findViewById(R.id.gal1);
		imageView = (ImageView) findViewById(R.id.image);
		deleteButton = (ImageButton) findViewById(R.id.btn_delete);
		noImageText = (TextView) findViewById(R.id.txt_no_image);
		Typeface eras = Typeface.createFromAsset(getAssets(),
				"Eras_Demi_ITC.ttf");
		((TextView) findViewById(R.id.headertext)).setTypeface(eras);
		((TextView) findViewById(R.id.txt_cutout)).setTypeface(eras);
		((TextView) findViewById(R.id.txt_bg)).setTypeface(eras);
		((TextView) findViewById(R.id.txt_sticker)).setTypeface(eras);
		((TextView) findViewById(R.id.txt_text)).setTypeface(eras);
		noImageText.setTypeface(eras);
		bgButton1 = (Button) findViewById(R.id.b1);
		bgButton2 = (Button) findViewById(R.id.b2);
		bgButton3 = (Button) findViewById(R.id.b3);
		bgButton4 = (Button) findViewById(R.id.b4);
		bgButton5 = (Button) findViewById(R.id.b5);
		bgButton6 = (Button) findViewById(R.id.b6);
		bgButton7 = (Button) findViewById(R.id.b7);
		bgButton8 = (Button) findViewById(R.id.b8);
		bgButton9 = (Button) findViewById(R.id.b9);
		bgButton10 = (Button) findViewById(R.id.b10);
		bgButton11 = (Button) findViewById(R.id.b11);
		bgButton12 = (Button) findViewById(R.id.b12);
		bgButton13 = (Button) findViewById(R.id.b13);
		bgButton14 = (Button) findViewById(R.id.b14);
		bgButton15 = (Button) findViewById(R.id.b15);
		bgButton16 = (Button) findViewById(R.id.b16);

		bgButton18 = (Button) findViewById(R.id.b18);
		bgButton19 = (Button) findViewById(R.id.b19);
		bgButton20 = (Button) findViewById(R.id.b20);
		bgButton21 = (Button) findViewById(R.id.b21);
		bgButton22 = (Button) findViewById(R.id.b22);
		bgButton23 = (Button) findViewById(R.id.b23);
		bgButton24 = (Button) findViewById(R.id.b24);
		bgButton25 = (Button) findViewById(R.id.b25);
		tabViews[0] = findViewById(R.id.btn_cutout_lay);
		tabViews[1] = findViewById(R.id.btn_bg_lay);
		tabViews[2] = findViewById(R.id.btn_sticker_lay);

		// Touching the background deselects text stickers and hides the delete button; returning
		// false leaves the event unconsumed.
		imageView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				clearBorders();
				deleteButton.setVisibility(View.GONE);
				return false;
			}
		});
		bgContainer = (HorizontalScrollView) findViewById(R.id.bg_container_lay);

		stickerRecycler = (RecyclerView) findViewById(R.id.sticker_recyclerview);
		stickerRecycler.setHasFixedSize(true);
		LinearLayoutManager stickerLayout = new LinearLayoutManager(this);
		stickerLayout
				.setOrientation(LinearLayoutManager.HORIZONTAL);
		stickerRecycler.setLayoutManager(stickerLayout);
		// stickerIds is initialised with the instance, before onCreate runs, so the adapter
		// receives the full array.
		stickerAdapter = new StickerAdapter(this, stickerIds);
		stickerRecycler.setAdapter(stickerAdapter);
		stickerAdapter
				.setOnStickerClickListener(new StickerAdapter.OnStickerClickListener() {
					@Override
					public void onStickerClick(int position, int resId) {
						addSticker(resId);
					}
				});

		cutoutRecycler = (RecyclerView) findViewById(R.id.cutout_recyclerview);
		cutoutRecycler.setHasFixedSize(true);
		LinearLayoutManager cutoutLayout = new LinearLayoutManager(this);
		cutoutLayout.setOrientation(LinearLayoutManager.HORIZONTAL);
		cutoutRecycler.setLayoutManager(cutoutLayout);
		// listSavedImages reads the "Auto Photo Cut Paste" folder under this DCIM path, the same
		// folder name the save step writes to.
		String mediaPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString();
		
		cutoutAdapter = new CutoutAdapter(this,
				listSavedImages(mediaPath));
		cutoutRecycler.setAdapter(cutoutAdapter);
		cutoutAdapter
				.setOnCutoutClickListener(new CutoutAdapter.OnCutoutClickListener() {
					@Override
					public void onCutoutClick(int position, Uri uri) {
						importImage(uri);
					}
				});

		// If dpToPx(105) gives 315 pixels, a 1080 by 1920 screen yields screenWidth 1080 and
		// canvasHeight 1605.
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int h = displaymetrics.heightPixels;
		screenWidth = displaymetrics.widthPixels;
		canvasHeight = h - BitmapUtils.dpToPx(this, 105);
		// Posted so the loader runs after the first layout pass, when views have sizes; the loader
		// posts once more before acting.
		canvasLayout.post(new InitialBackgroundLoader(getIntent()
				.getBooleanExtra("fromMain", false)));

		colorButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {

				// Choosing a colour paints canvasLayout, stretches it to fill its parent and
				// clears imageView, so only the colour remains as background.
				AmbilWarnaDialog dialog = new AmbilWarnaDialog(
						AddBackgroundActivity.this,
						bgColor, new AmbilWarnaDialog.OnAmbilWarnaListener() {

							public void onCancel(AmbilWarnaDialog dialog) {
							}

							public void onOk(
									AmbilWarnaDialog dialog,
									int color) {
								canvasLayout
										.setBackgroundColor(color);
								bgColor = color;
								RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
										RelativeLayout.LayoutParams.MATCH_PARENT,
										RelativeLayout.LayoutParams.MATCH_PARENT);
								layoutParams
										.addRule(RelativeLayout.CENTER_IN_PARENT,
												RelativeLayout.TRUE);
								canvasLayout
										.setLayoutParams(layoutParams);
								imageView.setImageBitmap(null);
							}

						});
				dialog.show();
			}
		});

		cameraButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				openCamera();
			}
		});
		galleryButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				openGallery();
			}
		});

		// Each background button loads the drawable of the same number through setBackgroundImage.
		bgButton1.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				setBackgroundImage(R.drawable.b1);
			}
		});

		bgButton2.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				setBackgroundImage(R.drawable.b2);
			}
		});

		bgButton3.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				setBackgroundImage(R.drawable.b3);
			}
		});

		bgButton4.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				setBackgroundImage(R.drawable.b4);
			}
		});

		bgButton5.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				setBackgroundImage(R.drawable.b5);
			}
		});
		bgButton6.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				setBackgroundImage(R.drawable.b6);
			}
		});

		bgButton7.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				setBackgroundImage(R.drawable.b7);
			}
		});

		bgButton8.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				setBackgroundImage(R.drawable.b8);
			}
		});

		bgButton9.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				setBackgroundImage(R.drawable.b9);
			}
		});

		bgButton10.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				setBackgroundImage(R.drawable.b10);
			}
		});

		bgButton11.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				setBackgroundImage(R.drawable.b11);
			}
		});

		bgButton12.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				setBackgroundImage(R.drawable.b12);
			}
		});

		bgButton13.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				setBackgroundImage(R.drawable.b13);
			}
		});

		bgButton14.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				setBackgroundImage(R.drawable.b14);
			}
		});

		bgButton15.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				setBackgroundImage(R.drawable.b15);
			}
		});

		bgButton16.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				setBackgroundImage(R.drawable.b16);
			}
		});

		bgButton18.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				setBackgroundImage(R.drawable.b18);
			}
		});

		bgButton19.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				setBackgroundImage(R.drawable.b19);
			}
		});

		bgButton20.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				setBackgroundImage(R.drawable.b20);
			}
		});

		bgButton21.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				setBackgroundImage(R.drawable.b21);
			}
		});

		bgButton22.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				setBackgroundImage(R.drawable.b22);
			}
		});

		bgButton23.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				setBackgroundImage(R.drawable.b23);
			}
		});

		bgButton24.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				setBackgroundImage(R.drawable.b24);
			}
		});

		bgButton25.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				setBackgroundImage(R.drawable.b25);
			}
		});

		findViewById(R.id.btn_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		findViewById(R.id.btn_save).setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// Selection borders on text stickers are cleared first so they are not drawn into
				// the saved picture.
				clearBorders();
				resultBitmap = captureLayout(canvasLayout);
				// logoLayout is shown only long enough to build its drawing cache; createBitmap
				// copies the cache before caching is turned off and the layout is hidden again.
				logoLayout.setVisibility(View.VISIBLE);
				logoLayout.setDrawingCacheEnabled(true);
				logoBitmap = Bitmap.createBitmap(logoLayout
						.getDrawingCache());
				logoLayout.setDrawingCacheEnabled(false);
				logoLayout.setVisibility(View.GONE);
				final ProgressDialog loading = ProgressDialog.show(
						AddBackgroundActivity.this, "", getString(R.string.save_image_),
						true);

				loading.setCancelable(false);

				// The worker combines capture and logo, creates the folder if needed, writes the
				// file and asks the media scanner to index it. Dismissing the dialog at the end is
				// what triggers the listener below.
				new Thread(new Runnable() {
					public void run() {
						try {
							Bitmap result = BitmapUtils.combine(resultBitmap,
									logoBitmap);
							logoBitmap.recycle();

							File mediaStorageDir = new File(
									Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
									"/Auto Photo Cut Paste");
							// Create the storage directory if it does not exist
							if (!mediaStorageDir.exists()) {
								// If the folder cannot be made, savedPath is nulled and the dialog
								// dismissed before returning, so the listener shows the save
								// error.
								if (!mediaStorageDir.mkdirs()) {
									Log.d("",
											"Can't create directory to save image.");
									runOnUiThread(new Runnable() {
										public void run() {
											Toast.makeText(
													getApplicationContext(),
													"Can't create directory to save image.",
													Toast.LENGTH_LONG).show();
										}
									});
									savedPath = null;
									loading.dismiss();
									return;
								}
							}
							// The file name carries System.currentTimeMillis(), so each save gets
							// a new file.
							savedPath = mediaStorageDir.getPath()
									+ File.separator + "Photo_"
									+ System.currentTimeMillis() + ".jpg";
							File file = new File(savedPath);
							FileOutputStream out = null;
							try {

								if (!file.exists()) {
									file.createNewFile();
								}
								out = new FileOutputStream(file);
								result.compress(Bitmap.CompressFormat.PNG, 100, out);
								out.flush();
								out.close();
								result.recycle();
								sendBroadcast(new Intent(
										Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
										Uri.fromFile(file)));
							}

							catch (Exception e) {
								e.printStackTrace();
								savedPath = null;
							}
							Thread.sleep(1000);
							loading.dismiss();
						} catch (Exception ex) {
						}
					}
				}).start();

				// The share screen opens only from this listener, so savedPath must be set by the
				// worker before it dismisses the dialog. A failed save leaves it null.
				loading.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						if (savedPath == null) {
							Toast.makeText(getApplicationContext(),
									getString(R.string.error_on_save), Toast.LENGTH_SHORT).show();
							return;
						}
						Toast.makeText(getApplicationContext(),
								getString(R.string.saved) + " " + savedPath,
								Toast.LENGTH_SHORT).show();
						Intent intent = new Intent(AddBackgroundActivity.this,
								ShareActivity.class);
						intent.putExtra("path", savedPath);
						intent.putExtra("fromAddBackground", true);
						startActivity(intent);
					}
				});

			}
		});
		initGestureDetector();
	}

	/**
	 * Adds a bundled sticker as a 100dp square centred in stickerLayer. It is draggable and
	 * scalable with a scale limit of 0, and it has no gesture detector, so double tap does nothing
	 * on it.
	 */
	private void addSticker(int resourceId) {
		ImageView img = new ImageView(this);
		img.setImageResource(resourceId);
		img.setOnTouchListener(new DragTouchListener().setDraggable(true)
				.setScaleLimit(0).setCallback(this).setScalable(true));
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				BitmapUtils.dpToPx(this, 100), BitmapUtils.dpToPx(this, 100));
		lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		img.setLayoutParams(lp);
		stickerLayer.addView(img);
		img.startAnimation(zoomOutAnim);
	}

	/**
	 * The one-element array is shared by UriImageLoader, which fills it on a worker thread, and
	 * BitmapAddListener, which reads it once the dialog is dismissed. The loader dismisses the
	 * dialog when it finishes.
	 */
	private void importImage(final Uri uri) {
		final ProgressDialog importing = ProgressDialog.show(this, "",
				getString(R.string.importing_image), true);

		importing.setCancelable(false);
		final Bitmap[] bitmap = new Bitmap[1];
		new Thread(new UriImageLoader(bitmap, uri, importing)).start();
		importing.setOnDismissListener(new BitmapAddListener(bitmap));
	}

	/**
	 * Makes the panel visible before sliding it up, and spins the toggle button to -360 degrees
	 * over 500 ms.
	 */
	private void showOptionsPanel() {
		resContainer.setVisibility(View.VISIBLE);
		resContainer.startAnimation(slideUpAnim);
		upDownButton.startAnimation(slideUpAnim);
		upDownButton.animate().setDuration(500).rotation(-360).start();

	}

	/**
	 * Highlights the tab whose id matches resId and gives the other two the plain background.
	 */
	private void selectTab(int resId) {
		for (int i = 0; i < tabViews.length; i++) {
			if (tabViews[i].getId() == resId)
				tabViews[i].setBackgroundResource(R.drawable.crop_buttons1);
			else
				tabViews[i].setBackgroundResource(R.drawable.crop_buttons);
		}
	}

	/**
	 * The panel is set to GONE only when the slide-down animation ends, so the animation stays
	 * visible; the toggle button turns to 180 degrees.
	 */
	private void hideOptionsPanel() {
		slideDownAnim.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {

			}

			public void onAnimationEnd(Animation animation) {
				resContainer.setVisibility(View.GONE);
			}
		});
		resContainer.startAnimation(slideDownAnim);
		upDownButton.startAnimation(slideDownAnim);
		upDownButton.animate().setDuration(500).rotation(180).start();
	}

	/**
	 * Decodes the drawable, fits it inside screenWidth by canvasHeight, and resizes canvasLayout
	 * to match, as the gallery import does. If a NullPointerException or OutOfMemoryError occurs,
	 * it starts again with drawable b1.
	 */
	private void setBackgroundImage(int resId) {
		try {
			currentBitmap = BitmapFactory.decodeResource(getResources(), resId);
			currentBitmap = BitmapUtils.fitToScreen(currentBitmap, screenWidth,
					canvasHeight);
			if (currentBitmap != null) {
				imageView.setImageBitmap(currentBitmap);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						currentBitmap.getWidth(), currentBitmap.getHeight());
				lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				canvasLayout.setLayoutParams(lp);
				canvasLayout.setBackgroundColor(Color.TRANSPARENT);
			}
			
		} catch (NullPointerException e) {
			e.printStackTrace();
			setBackgroundImage(R.drawable.b1);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			setBackgroundImage(R.drawable.b1);
		}
	}

	/**
	 * Opens the editor with a 200dp box centred on stickerLayer. With a width of 1080 and
	 * dpToPx(100) at 300, X is 540 - 300 = 240.
	 */
	private void openTextEditor() {
		Intent textActivityIntent = new Intent(this, TextActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("X", stickerLayer.getWidth() / 2 - BitmapUtils.dpToPx(this, 100));
		bundle.putInt("Y", stickerLayer.getHeight() / 2 - BitmapUtils.dpToPx(this, 100));
		bundle.putInt("wi", BitmapUtils.dpToPx(this, 200));
		bundle.putInt("he", BitmapUtils.dpToPx(this, 200));
		bundle.putString("text", "");
		bundle.putString("fontName", "");
		bundle.putInt("tColor", Color.WHITE);
		bundle.putInt("tAlpha", 100);
		bundle.putInt("shadowColor", Color.BLACK);
		bundle.putInt("shadowProg", 5);
		bundle.putString("bgDrawable", "0");
		bundle.putInt("bgColor", Color.TRANSPARENT);
		bundle.putInt("bgAlpha", 255);
		bundle.putFloat("rotation", 0f);
		textActivityIntent.putExtras(bundle);
		startActivityForResult(textActivityIntent, textRequestCode);
	}

	/**
	 * The camera writes into a temp file under the hidden .temp subfolder, which onDestroy
	 * deletes. The request is sent after the parent folders are made and the file is created.
	 */
	private void openCamera() {

		Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		cameraFile = new File(new File(
				Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
				"Auto Photo Cut Paste/.temp"), "temp1.jpg");
		try {
			cameraFile.getParentFile().mkdirs();
			cameraFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (cameraFile != null) {
			cameraUri = Uri.fromFile(cameraFile);
			camera.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
			startActivityForResult(camera, 9062);
		}
	}

	/**
	 * Lets the user choose an app that can pick an image; the result arrives as request 9072.
	 */
	private void openGallery() {
		Intent imageIntent = new Intent();
		imageIntent.setType("image/*");
		imageIntent.setAction(Intent.ACTION_PICK);
		startActivityForResult(
				Intent.createChooser(imageIntent, getString(R.string.select_picture)), 9072);
	}

	/**
	 * onDown returns true so the detector keeps receiving the rest of the touch sequence; without
	 * it, double taps would not be recognised.
	 */
	private void initGestureDetector() {
		gestureDetector = new GestureDetector(this,
				new GestureDetector.SimpleOnGestureListener() {
					public boolean onDown(MotionEvent e) {
						return true;
					}

					// Double tap reopens the text editor for the topmost text sticker
					@Override
					public boolean onDoubleTap(MotionEvent e) {
						// The flag is set before the editor opens, so its result updates this
						// sticker. The sticker's current settings are passed so the editor starts
						// from them.
						editingExisting = true;
						TextStickerView tempView = (TextStickerView) stickerLayer
								.getChildAt(stickerLayer.getChildCount() - 1);
						TextStickerInfo info = tempView.getTextInfo();
						Intent textActivityIntent = new Intent(AddBackgroundActivity.this,
								TextActivity.class);
						Bundle bundle = new Bundle();
						bundle.putInt("X", (int) info.getX());
						bundle.putInt("Y", (int) info.getY());
						bundle.putInt("wi", info.getWidth());
						bundle.putInt("he", info.getHeight());
						bundle.putString("text", info.getText());
						bundle.putString("fontName", info.getFontName());
						bundle.putInt("tColor", info.getTextColor());
						bundle.putInt("tAlpha", info.getTextAlpha());
						bundle.putInt("shadowColor", info.getShadowColor());
						bundle.putInt("shadowProg", info.getShadowProgress());
						bundle.putString("bgDrawable", info.getBgDrawable());
						bundle.putInt("bgColor", info.getBgColor());
						bundle.putInt("bgAlpha", info.getBgAlpha());
						bundle.putFloat("rotation", info.getRotation());
						textActivityIntent.putExtras(bundle);
						startActivityForResult(textActivityIntent, textRequestCode);
						return true;
					}

					@Override
					public boolean onDoubleTapEvent(MotionEvent e) {
						return true;
					}

					public void onLongPress(MotionEvent e) {
						super.onLongPress(e);
					}
				});
	}

	// Returns the saved PNG images, newest first
	private List<Uri> listSavedImages(String localPath) {
		Map<Long, Uri> files = new HashMap<Long, Uri>();
		File folder = new File(localPath, "/Auto Photo Cut Paste");
		if (!folder.isDirectory())
			return new ArrayList<Uri>();
		File[] listFile = folder.listFiles();
		if (listFile == null || listFile.length <= 0)
			return new ArrayList<Uri>();
		for (File file : listFile) {
			if (!file.isDirectory()) {
				if (file.getAbsolutePath().endsWith("png")
						|| file.getAbsolutePath().endsWith("PNG"))
					files.put(file.lastModified(), Uri.fromFile(file));
			}
		}
		if (files.size() == 0)
			return new ArrayList<Uri>();
		else {
			List<Long> mapKeys = new ArrayList<Long>(files.keySet());
			Collections.sort(mapKeys);
			int size = mapKeys.size();
			List<Uri> uris = new ArrayList<Uri>();
			for (int i = size - 1; i >= 0; i--) {
				uris.add(files.get(mapKeys.get(i)));
			}
			return uris;
		}
	}

	/**
	 * Only TextStickerView children draw a border, so only they are touched; image stickers are
	 * skipped.
	 */
	public void clearBorders() {
		int count = stickerLayer.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = stickerLayer.getChildAt(i);
			if (child instanceof TextStickerView)
				((TextStickerView) child).setBorderVisibility(false);
		}
	}

	/**
	 * Recycles the three bitmaps, including the static resultBitmap, and deletes the camera temp
	 * file if one was created.
	 */
	@Override
	protected void onDestroy() {
		if (resultBitmap != null) {
			resultBitmap.recycle();
			resultBitmap = null;
		}
		if (currentBitmap != null) {
			currentBitmap.recycle();
			currentBitmap = null;
		}
		if (logoBitmap != null) {
			logoBitmap.recycle();
			logoBitmap = null;
		}
		
		if (cameraFile != null && cameraFile.exists()) {
			cameraFile.delete();
		}
		super.onDestroy();
	}

	/**
	 * Draws the layout into an ARGB_8888 bitmap of its current size and trims transparent edges. A
	 * background fitted smaller than the screen therefore yields a picture of its own size.
	 */
	private Bitmap captureLayout(RelativeLayout layout) {
		try {
			Bitmap bitmap = Bitmap.createBitmap(layout.getWidth(),
					layout.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			layout.draw(canvas);
			return BitmapUtils.trimTransparent(bitmap);
		} finally {
			layout.destroyDrawingCache();
		}
	}

	/**
	 * Raises the touched view so it becomes stickerLayer's last child, the one delete and double
	 * tap act on. The delete button appears only for non-text views, with the zoom animation only
	 * when it was hidden.
	 */
	@Override
	public void onTouchCallback(View touchView) {
		clearBorders();
		touchView.bringToFront();
		if (touchView instanceof TextStickerView) {
			deleteButton.setVisibility(Button.GONE);
		} else {
			if (deleteButton.getVisibility() != Button.VISIBLE) {
				deleteButton.setVisibility(Button.VISIBLE);
				deleteButton.startAnimation(zoomOutAnim);
			}
		}
	}

	/**
	 * Nothing happens when a touch ends.
	 */
	@Override
	public void onTouchUpCallback(View removedView) {
	}

	/**
	 * Drawable ids shown by the sticker list, in display order.
	 */
	private final int[] stickerIds = { R.drawable.st1, R.drawable.st2,
			R.drawable.st3, R.drawable.st4, R.drawable.st5, R.drawable.st6,
			R.drawable.st7, R.drawable.st8, R.drawable.st9, R.drawable.st10,
			R.drawable.st11, R.drawable.st12, R.drawable.st13, R.drawable.st14,
			R.drawable.st15, R.drawable.st16, R.drawable.st17, R.drawable.st18,
			R.drawable.st19, R.drawable.st20, R.drawable.st21, R.drawable.st22,
			R.drawable.st23, R.drawable.st24, R.drawable.st25, R.drawable.st26,
			R.drawable.st27, R.drawable.st28, R.drawable.st29, R.drawable.st30,
			R.drawable.st31, R.drawable.st32, R.drawable.st33, R.drawable.st34,
			R.drawable.st35, R.drawable.st36, R.drawable.st37, R.drawable.st38,
			R.drawable.st39, R.drawable.st40, R.drawable.st41, R.drawable.st42,
			R.drawable.st43, R.drawable.st44, R.drawable.st45, R.drawable.st46,
			R.drawable.st47, R.drawable.st48, R.drawable.st49, R.drawable.st50,
			R.drawable.st51, R.drawable.st52, R.drawable.st53, R.drawable.st54,
			R.drawable.st55, R.drawable.st56 };

	/**
	 * Adds the imported bitmap as a draggable, scalable, centred sticker at its own size with a
	 * scale limit of 0.1; if loading failed and the holder is still null, it does nothing.
	 */
	class BitmapAddListener implements DialogInterface.OnDismissListener {
		final Bitmap[] bitmapHolder;

		BitmapAddListener(Bitmap[] bitmapHolder) {
			this.bitmapHolder = bitmapHolder;
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			if (bitmapHolder[0] != null) {
				ImageView img = new ImageView(AddBackgroundActivity.this);
				img.setImageBitmap(bitmapHolder[0]);
				img.setOnTouchListener(new DragTouchListener().setDraggable(
						true).setScaleLimit(0.1f).setCallback(
						AddBackgroundActivity.this).setScalable(true));
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				img.setLayoutParams(lp);
				stickerLayer.addView(img);
				img.startAnimation(zoomOutAnim);
			}
		}
	}

	/**
	 * Loads the picked image scaled against screenWidth on a worker thread. Every path ends with
	 * progressDialog.dismiss(), which hands the result to BitmapAddListener.
	 */
	class UriImageLoader implements Runnable {
		final Bitmap[] bitmapHolder;
		final Uri uri;
		final ProgressDialog progressDialog;

		UriImageLoader(Bitmap[] bitmapHolder, Uri uri,
				ProgressDialog progressDialog) {
			this.bitmapHolder = bitmapHolder;
			this.uri = uri;
			this.progressDialog = progressDialog;
		}

		@Override
		public void run() {
			try {
				bitmapHolder[0] = BitmapUtils.loadScaledBitmap(uri,
						AddBackgroundActivity.this, screenWidth);

			} catch (IOException e) {
				e.printStackTrace();
				progressDialog.dismiss();
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				progressDialog.dismiss();
			}
			progressDialog.dismiss();
		}
	}

	/**
	 * Detaches the view from stickerLayer once its exit animation ends, so the animation can play
	 * before removal.
	 */
	class RemoveViewOnAnimationEnd implements Animation.AnimationListener {
		final View view;

		RemoveViewOnAnimationEnd(View view) {
			this.view = view;
		}
		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			stickerLayer.removeView(view);
		}
		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	}

	/**
	 * Chooses the opening state after layout: a random bundled background, then either the cutout
	 * tab or the background tab plus FeatherActivity's bitmap.
	 */
	class InitialBackgroundLoader implements Runnable {
		final boolean fromMain;

		InitialBackgroundLoader(boolean fromMain) {
			this.fromMain = fromMain;
		}
		@Override
		public void run() {
			// Math.random() gives [0,1), so times 25 plus 1 lies in [1,26) and the cast yields 1
			// to 25; 0.999 gives 25.975, which becomes b25.
			canvasLayout.post(new Runnable() {
				@Override
				public void run() {
					// Pick one of the 25 bundled backgrounds at random
					setBackgroundImage(getResources().getIdentifier(
							"b" + (int) ((Math.random() * 25) + 1), "drawable",
							getPackageName()));
					// When opened from the main screen, the cutout list opens. Otherwise
					// FeatherActivity.currentBitmap is added as a centred, draggable sticker over
					// the background.
					if (fromMain) {
						findViewById(R.id.btn_cutout).performClick();
					} else {
						findViewById(R.id.btn_bg).performClick();
						ImageView img = new ImageView(
								AddBackgroundActivity.this);
						img.setImageBitmap(FeatherActivity.currentBitmap);
						img.setOnTouchListener(new DragTouchListener()
								.setDraggable(true).setScaleLimit(0.1f)
								.setCallback(AddBackgroundActivity.this).setScalable(true));
						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.WRAP_CONTENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
						lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
						img.setLayoutParams(lp);
						stickerLayer.addView(img);
						img.startAnimation(zoomOutAnim);
					}
				}
			});
		}
	}
}
