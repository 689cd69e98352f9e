/*
 * Opens ShareActivity with intents shaped like those the save screens send, a path extra and a
 * showTbg flag, and checks what it shows and starts. The tests cover the checker background, the
 * share chooser, the home, more and back buttons, the rate and feedback dialogs and the watermark
 * dialog. They also cover a saved file that no longer decodes, which the screen writes again from
 * the bitmap that the editor or the feather screen still holds. Each open idles the main looper so
 * work posted during startup has run.
 */
package com.alvera.cutpastephoto.photocut;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import com.alvera.cutpastephoto.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;

/** ShareActivity, given the path of a saved image as the save screens give it. */
@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
	/**
	 * Kept so a test can compare it with the Uri that is shared.
	 */
	private File saved;

	private ShareActivity open(boolean showTbg) throws Exception {
		// A fresh 100x50 blue PNG in the cache folder on each open.
		saved = Flow.image(RuntimeEnvironment.getApplication(), "Photo_1.png", 100, 50, Color.BLUE);
		return open(new Intent().putExtra("path", saved.getPath()).putExtra("showTbg", showTbg));
	}

	private ShareActivity open(Intent intent) {
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return share;
	}

	private void answer(int button) {
		// Clicks a button on the newest alert dialog, then runs what that click posted.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void showsImageWithCheckerBehindUnlessShowTbg() throws Exception {
		ShareActivity share = open(false);
		Bitmap shown = Flow.bitmapOf(share.findViewById(R.id.image));
		assertEquals(Color.BLUE, shown.getPixel(50, 25));
		Bitmap checker = Flow.bitmapOf(share.findViewById(R.id.tbg_img));
		// With showTbg false a checker bitmap the size of the image is shown behind it; with true
		// the checker view stays empty.
		assertEquals(shown.getWidth(), checker.getWidth());
		assertEquals(shown.getHeight(), checker.getHeight());
		assertNull(((ImageView) open(true).findViewById(R.id.tbg_img)).getDrawable());
		// A '#' would start a fragment if the path were read as a Uri string, yet the file still
		// loads; with no showTbg extra the checker is shown, as for false.
		File hash = Flow.image(share, "Photo#2.png", 100, 50, Color.BLUE);
		share = open(new Intent().putExtra("path", hash.getPath()));
		assertEquals(Color.BLUE, Flow.bitmapOf(share.findViewById(R.id.image)).getPixel(50, 25));
		assertEquals(100, Flow.bitmapOf(share.findViewById(R.id.tbg_img)).getWidth());
	}

	@Test
	public void shareSendsTheFileThroughAChooser() throws Exception {
		ShareActivity share = open(true);
		share.findViewById(R.id.btn_share).performClick();
		Flow.settle();
		Intent chooser = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/*", send.getType());
		// The file's own Uri is what gets sent.
		assertEquals(Uri.fromFile(saved), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void homeMoreAndBack() throws Exception {
		ShareActivity share = open(true);
		share.findViewById(R.id.btn_more).performClick();
		assertEquals(Intent.ACTION_VIEW, shadowOf(share).getNextStartedActivity().getAction());
		share.findViewById(R.id.btn_home).performClick();
		Intent home = shadowOf(share).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		// CLEAR_TOP returns to an existing MainActivity instead of stacking a new one, and the
		// share screen finishes.
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(share.isFinishing());
		// MainActivity must start from that intent without failing.
		Robolectric.buildActivity(MainActivity.class, home).setup();
		ShareActivity other = open(true);
		other.findViewById(R.id.btn_back).performClick();
		assertTrue(other.isFinishing());
	}

	@Test
	public void rateOpensStoreAndNoLeadsToFeedbackMail() throws Exception {
		ShareActivity share = open(true);
		share.findViewById(R.id.btn_rate).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		Intent store = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString().contains("com.alvera.cutpastephoto"));

		share.findViewById(R.id.btn_rate).performClick();
		// No on the rating dialog opens a second dialog whose yes sends an empty mailto: intent.
		answer(DialogInterface.BUTTON_NEGATIVE);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("mailto:", shadowOf(share).getNextStartedActivity().getDataString());

		// With checkActivities on, Robolectric throws when no activity takes an intent, so the
		// mail intent fails and the email_error toast shows.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		share.findViewById(R.id.btn_rate).performClick();
		answer(DialogInterface.BUTTON_NEGATIVE);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(share.getString(R.string.email_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void watermarkDialogOpensOnceAndWatchAdAsksForInternet() throws Exception {
		open(false);
		Dialog watermark = ShadowDialog.getLatestDialog();
		assertTrue(watermark.isShowing());
		watermark.findViewById(R.id.watch_ad).performClick();
		AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
		// Here watch_ad answers with the check_internet message.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.check_internet), shadowOf(message).getMessage());
		int shown = ShadowDialog.getShownDialogs().size();
		open(false);
		// A second open adds no dialog, so the watermark offer shows once.
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void unloadableFileIsSavedAgainFromTheEditorsImage() throws Exception {
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btn_saved).performClick();
		// The editor opened from the launcher saves at once with btn_save, giving a real path to
		// break.
		AddBackgroundActivity editor = Flow.next(main, AddBackgroundActivity.class);
		editor.findViewById(R.id.btn_save).performClick();
		Flow.settle();
		Intent intent = shadowOf(editor).getNextStartedActivity();
		String path = intent.getStringExtra("path");
		// Text in place of the image makes the file undecodable, so opening it makes the screen
		// save again.
		try (FileWriter writer = new FileWriter(path)) {
			writer.write("broken");
		}
		open(intent);
		Flow.settle();
		assertEquals(editor.getString(R.string.saved) + " " + path, ShadowToast.getTextOfLatestToast());
		// The toast names the path, and the rewritten file has the width of
		// AddBackgroundActivity.resultBitmap.
		assertEquals(AddBackgroundActivity.resultBitmap.getWidth(), BitmapFactory.decodeFile(path).getWidth());
	}

	@Test
	public void failedResaveShowsError() throws Exception {
		File broken = new File(RuntimeEnvironment.getApplication().getCacheDir(), "broken.png");
		try (FileWriter writer = new FileWriter(broken)) {
			writer.write("broken");
		}
		// With FeatherActivity.currentBitmap cleared and showTbg set, no image is left to save
		// again, so the screen reports error_on_save.
		FeatherActivity.currentBitmap = null;
		open(new Intent().putExtra("path", broken.getPath()).putExtra("showTbg", true));
		Flow.settle();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_on_save), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unloadableJpgIsSavedAgainFromTheFeatherScreensCutout() throws Exception {
		FeatherActivity feather = Flow.feather(Color.BLUE);
		feather.findViewById(R.id.save_image_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_save_jpg).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_add_bg).performClick();
		Flow.settle();
		Intent intent = shadowOf(feather).getNextStartedActivity();
		try (FileWriter writer = new FileWriter(intent.getStringExtra("path"))) {
			writer.write("broken");
		}
		open(intent);
		Flow.settle();
		// The JPEG comes back at the maximum 200 width, with the erased strip white and the photo
		// blue, as the feather screen first saved it.
		Bitmap again = BitmapFactory.decodeFile(intent.getStringExtra("path"));
		assertEquals(200, again.getWidth());
		assertEquals(Color.WHITE, again.getPixel(30, 50));
		assertEquals(Color.BLUE, again.getPixel(150, 10));
	}
}
