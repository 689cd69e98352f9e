/*
 * Drives FeatherActivity through the real launcher and eraser flow, starting each test from a
 * 200x100 blue photo with a strip erased across its middle. It checks the feather seek bar, the
 * PNG, JPEG and add-background saves, and how failed saves end. The save helper clicks through the
 * save and resolution dialogs and waits for worker threads, so a null result means no screen was
 * started.
 */
package com.alvera.cutpastephoto.photocut;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alvera.cutpastephoto.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** FeatherActivity, opened from the eraser after a strip across the photo was erased. */
@RunWith(RobolectricTestRunner.class)
public class FeatherActivityTest {
	private FeatherActivity feather;
	/**
	 * The failure tests put a plain file or a dangling link where this save folder belongs, so no
	 * folder can be made there.
	 */
	private final File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Auto Photo Cut Paste");

	@Before
	public void openFromEraser() throws Exception {
		feather = Flow.feather(Color.BLUE);
	}

	/** Save -> one of the three save-dialog buttons, then the resolution button, if any. */
	private Intent save(int saveButton, int resolutionButton) throws Exception {
		feather.findViewById(R.id.save_image_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(saveButton).performClick();
		// Zero means the chosen save button opens no resolution dialog, as with add-background.
		if (resolutionButton != 0)
			ShadowDialog.getLatestDialog().findViewById(resolutionButton).performClick();
		Flow.settle();
		return shadowOf(feather).getNextStartedActivity();
	}

	private void feather(int progress) throws Exception {
		SeekBar seekBar = feather.findViewById(R.id.seekbar);
		seekBar.setProgress(progress);
		// setProgress from code does not fire onStopTrackingTouch, so the listener is called by
		// hand as if a finger lifted.
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
		Flow.settle();
	}

	@Test
	public void seekBarFeathersTheEdgeAndZeroRestores() throws Exception {
		feather(8);
		Bitmap soft = FeatherActivity.currentBitmap;
		assertSame(soft, Flow.bitmapOf(feather.findViewById(R.id.main_img)));
		boolean softEdge = false;
		for (int y = soft.getHeight() - 20; y < soft.getHeight(); y++)
			softEdge |= Color.alpha(soft.getPixel(soft.getWidth() / 2, y)) % 255 != 0;
		assertTrue(softEdge);
		// The centre stays fully opaque, so only edges soften.
		assertEquals(255, Color.alpha(soft.getPixel(soft.getWidth() / 2, soft.getHeight() / 2)));
		feather(0);
		// Progress 0 hands back the eraser's own bitmap instance.
		assertSame(EraserActivity.erasedBitmap, FeatherActivity.currentBitmap);
	}

	@Test
	public void pngSaveWritesChosenResolutionWithTransparencyThenShares() throws Exception {
		// In the resolution dialog btn_save_png is the high choice and btn_add_bg the maximum, as
		// the failed-save test names them.
		Intent share = save(R.id.btn_save_png, R.id.btn_save_png);
		assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
		assertTrue(share.getBooleanExtra("showTbg", false));
		Bitmap saved = BitmapFactory.decodeFile(share.getStringExtra("path"));
		assertTrue(share.getStringExtra("path").endsWith(".png"));
		// High turns 200x100 into 120x60, a factor of 0.6.
		assertEquals(120, saved.getWidth());
		assertEquals(60, saved.getHeight());
		assertEquals(Color.BLUE, saved.getPixel(100, 10));
		// The strip erased from x 10 to 100 at row 50 becomes x 6 to 60 at row 30 after scaling by
		// 0.6, so (18,30) is fully transparent.
		assertEquals(0, Color.alpha(saved.getPixel(18, 30)));
	}

	@Test
	public void featheredSaveLeavesWorkingBitmapAtScreenSize() throws Exception {
		feather(5);
		save(R.id.btn_save_png, R.id.btn_add_bg);
		// Saving at a size must leave the working bitmap at the eraser's screen width, after a PNG
		// and a JPEG save alike.
		assertEquals(EraserActivity.imageWidth, FeatherActivity.currentBitmap.getWidth());
		save(R.id.btn_save_jpg, R.id.btn_add_bg);
		assertEquals(EraserActivity.imageWidth, FeatherActivity.currentBitmap.getWidth());
	}

	@Test
	public void jpgSaveFillsWhiteAndStampsLogoBottomRight() throws Exception {
		// JPEG has no alpha, so the erased strip comes out white; colours are checked with margins
		// because JPEG is lossy.
		Intent share = save(R.id.btn_save_jpg, R.id.btn_add_bg);
		assertFalse(share.getBooleanExtra("showTbg", true));
		assertTrue(share.getStringExtra("path").endsWith(".jpg"));
		Bitmap saved = BitmapFactory.decodeFile(share.getStringExtra("path"));
		assertEquals(200, saved.getWidth());
		// 24 pixels in from the bottom-right corner lies on the stamped logo, which reads reddish.
		int logo = saved.getPixel(200 - 24, 100 - 24);
		assertTrue(Color.red(logo) > 120 && Color.blue(logo) < 80);
		int erased = saved.getPixel(30, 50);
		assertTrue(Color.red(erased) > 230 && Color.green(erased) > 230);
		int photo = saved.getPixel(60, 20);
		assertTrue(Color.blue(photo) > 200 && Color.red(photo) < 40);
	}

	@Test
	public void addBackgroundSavesPngThenPlacesCutoutInEditor() throws Exception {
		Intent next = save(R.id.btn_add_bg, 0);
		assertEquals(AddBackgroundActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1, folder.list().length);
		assertTrue(folder.list()[0].endsWith(".png"));
		// Takes the next queued start off the list without checking it.
		shadowOf(feather).getNextStartedActivity();
		// The editor built from that intent shows the very currentBitmap instance as its only
		// sticker, with the background picker visible.
		AddBackgroundActivity editor = org.robolectric.Robolectric.buildActivity(AddBackgroundActivity.class, next).setup().get();
		android.view.ViewGroup layer = editor.findViewById(R.id.txt_sticker_rel);
		assertEquals(1, layer.getChildCount());
		assertEquals(android.view.View.VISIBLE, editor.findViewById(R.id.bg_container_lay).getVisibility());
		assertSame(FeatherActivity.currentBitmap, Flow.bitmapOf(layer.getChildAt(0)));
	}

	@Test
	public void failedSaveReopensResolutionsWithTriedOneGreyed() throws Exception {
		folder.getParentFile().mkdirs();
		// A plain file where the folder should be makes the save fail before any screen starts.
		assertTrue(folder.createNewFile());
		assertNull(save(R.id.btn_save_png, R.id.btn_add_bg));
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(feather.getString(R.string.resolution_error_title), shadowOf(error).getTitle());
		// Confirming the error reopens the resolution dialog with the tried maximum left without a
		// click listener while high stays usable.
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Flow.settle();
		Dialog again = ShadowDialog.getLatestDialog();
		TextView max = again.findViewById(R.id.btn_add_bg), high = again.findViewById(R.id.btn_save_png);
		assertFalse(max.hasOnClickListeners());
		assertTrue(high.hasOnClickListeners());
	}

	@Test
	public void blockedSavesCloseTheProgressDialog() throws Exception {
		// Folder creation itself fails through the link, which gives the toast.
		Flow.linkToNowhere(folder);
		assertNull(save(R.id.btn_save_png, R.id.btn_add_bg));
		assertTrue(ShadowToast.showedToast("Can't create directory to save image."));
		assertEquals(feather.getString(R.string.resolution_error_title), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
		// delete removes the link, and a plain file takes its place for the next two saves.
		assertTrue(folder.delete() && folder.createNewFile());
		assertNull(save(R.id.btn_add_bg, 0));
		// Add-background has no resolution dialog to reopen, so the check is only that the last
		// dialog is no longer showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(save(R.id.btn_save_jpg, R.id.btn_save_jpg));
		assertEquals(feather.getString(R.string.resolution_error_title), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
	}

	@Test
	public void backCloses() {
		feather.findViewById(R.id.btn_back).performClick();
		assertTrue(feather.isFinishing());
	}
}
