/*
 * Robolectric tests that drive AddBackgroundActivity through the launcher button and check its
 * views, bitmaps and started intents. open starts MainActivity, clicks the saved button and takes
 * the next started activity from Flow. click and receive push buttons and feed results back under
 * the expected request code, and editText runs TextActivity from the intent the editor started and
 * returns its result. Saved cut-outs and save failures are set up in the DCIM folder.
 */
package com.alvera.cutpastephoto.photocut;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.alvera.cutpastephoto.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

/** AddBackgroundActivity, opened from the launcher's saved cut-outs button. */
@RunWith(RobolectricTestRunner.class)
public class AddBackgroundActivityTest {
	private AddBackgroundActivity editor;
	private ViewGroup layer;
	/**
	 * Saved cut-outs are listed from here and saves go here; tests put image files in it or block
	 * it.
	 */
	private final File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Auto Photo Cut Paste");

	private void open() {
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btn_saved).performClick();
		editor = Flow.next(main, AddBackgroundActivity.class);
		layer = editor.findViewById(R.id.txt_sticker_rel);
	}

	private void click(int id) {
		editor.findViewById(id).performClick();
		// Idling a simulated second runs posted and delayed work, so the screen has settled before
		// the asserts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private Bitmap background() {
		return Flow.bitmapOf(editor.findViewById(R.id.image));
	}

	private void receive(int requestCode, int resultCode, Intent data) {
		// Takes the latest start that awaits a result, fails if its request code is not the
		// expected one, then delivers the result as if that activity had finished.
		ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(requestCode, started.requestCode);
		shadowOf(editor).receiveResult(started.intent, resultCode, data);
	}

	/** Text tab -> TextActivity: type the text, pick the font at the position, done -> back to the editor. */
	private Intent editText(String text, int font) {
		Intent started = shadowOf(editor).peekNextStartedActivityForResult().intent;
		TextActivity textActivity = Robolectric.buildActivity(TextActivity.class, started).setup().get();
		((EditText) textActivity.findViewById(R.id.edit_text)).setText(text);
		GridView grid = textActivity.findViewById(R.id.font_grid);
		// The grid child at the position stands for the font; the chosen path comes back through
		// fontName.
		grid.performItemClick(grid.getChildAt(font), font, 0);
		textActivity.findViewById(R.id.btn_done).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(textActivity).getResultCode());
		Intent result = shadowOf(textActivity).getResultIntent();
		// 234 is the request code the editor uses for text editing, checked in receive.
		receive(234, Activity.RESULT_OK, result);
		return started;
	}

	@Test
	public void opensOnCutoutTabWithHintWhenNoneSavedAndRandomBackground() {
		open();
		assertEquals(View.VISIBLE, editor.findViewById(R.id.cutout_recyclerview).getVisibility());
		assertEquals(View.VISIBLE, editor.findViewById(R.id.txt_no_image).getVisibility());
		// The canvas width follows the background bitmap, so the two widths must match.
		assertEquals(background().getWidth(), editor.findViewById(R.id.rel).getLayoutParams().width);
		assertEquals(0, layer.getChildCount());
	}

	@Test
	public void savedCutoutsListNewestFirstAndTapImportsIt() throws Exception {
		File older = Flow.image(new File(folder, "a.png"), 40, 20, Color.RED);
		File newer = Flow.image(new File(folder, "b.png"), 40, 20, Color.GREEN);
		// Distinct modification times fix the order; the newer file is expected first.
		assertTrue(older.setLastModified(1000000) && newer.setLastModified(2000000));
		open();
		RecyclerView list = editor.findViewById(R.id.cutout_recyclerview);
		assertEquals(View.GONE, editor.findViewById(R.id.txt_no_image).getVisibility());
		assertEquals(2, list.getAdapter().getItemCount());
		// Child 0 is the newest file, so the imported image must be green.
		list.getChildAt(0).performClick();
		Flow.settle();
		ImageView imported = (ImageView) layer.getChildAt(0);
		assertEquals(Color.GREEN, Flow.bitmapOf(imported).getPixel(5, 5));
		Flow.touch(imported, MotionEvent.ACTION_DOWN, 0, 0);
		Flow.touch2(imported, MotionEvent.ACTION_POINTER_DOWN, 0, 0, 100, 0);
		Flow.touch2(imported, MotionEvent.ACTION_MOVE, 0, 0, 1, 0);
		// Fingers 100 px apart pinched to 1 px ask for scale 0.01, which the editor's limit raises
		// to 0.1.
		assertEquals(0.1f, imported.getScaleX(), 0.001f);
	}

	@Test
	public void backgroundButtonSetsItsDrawableFittedToCanvas() {
		open();
		click(R.id.btn_bg);
		assertEquals(View.VISIBLE, editor.findViewById(R.id.bg_container_lay).getVisibility());
		click(R.id.b5);
		int b5 = BitmapFactory.decodeResource(editor.getResources(), R.drawable.b5).getPixel(1, 1);
		assertEquals(b5, background().getPixel(5, 5));
		ViewGroup.LayoutParams lp = editor.findViewById(R.id.rel).getLayoutParams();
		assertEquals(background().getHeight(), lp.height);
		// The canvas height is the screen height less 105 dp, the same space EraserActivity leaves
		// for the photo.
		assertEquals(editor.getResources().getDisplayMetrics().heightPixels - BitmapUtils.dpToPx(editor, 105), lp.height);
	}

	@Test
	public void galleryImageBecomesBackgroundAndNonImageShowsError() throws Exception {
		open();
		click(R.id.gal1);
		// 9072 is the gallery request code; the picked 640x320 green file comes back as a file
		// Uri.
		receive(9072, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(Flow.image(editor, "g.png", 640, 320, Color.GREEN))));
		assertEquals(Color.GREEN, background().getPixel(3, 3));
		assertEquals(editor.findViewById(R.id.main_rel).getWidth(), background().getWidth());
		// A 2:1 image fitted to the full width keeps its aspect ratio, so the canvas height is
		// half the width.
		assertEquals(background().getWidth() / 2, editor.findViewById(R.id.rel).getLayoutParams().height);

		File text = new File(editor.getCacheDir(), "notes.txt");
		try (FileWriter writer = new FileWriter(text)) {
			writer.write("no image");
		}
		click(R.id.gal1);
		// Text bytes decode to no bitmap, which must end in the import error toast.
		receive(9072, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
		assertEquals(editor.getString(R.string.import_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cameraPhotoFromOutputFileBecomesBackground() throws Exception {
		open();
		click(R.id.cam1);
		Intent camera = shadowOf(editor).peekNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The editor creates the output file before the camera runs; the test then writes the
		// photo into it.
		File output = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		assertTrue(output.exists());
		Flow.image(output, 300, 600, Color.BLUE);
		// Data is null, as a camera returns it when EXTRA_OUTPUT is set, so the editor must read
		// the file.
		receive(9062, Activity.RESULT_OK, null);
		assertTrue(Color.blue(background().getPixel(3, 3)) > 250);
		// The 300x600 photo keeps its 1:2 aspect ratio, within one pixel of rounding.
		assertEquals(background().getHeight() / 2f, background().getWidth(), 1);
	}

	@Test
	public void pickedColourFillsCanvas() {
		open();
		click(R.id.colorback);
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		View satVal = picker.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewSatBri);
		// Touching the top-right corner of the saturation-brightness square picks full saturation
		// and brightness on the picker's current hue, which must come out red.
		Flow.touch(satVal, MotionEvent.ACTION_DOWN, satVal.getWidth() - 1, 0);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		int colour = ((ColorDrawable) editor.findViewById(R.id.rel).getBackground()).getColor();
		assertTrue(Color.red(colour) > 240 && Color.green(colour) < 20 && Color.blue(colour) < 20);
		// A colour fill covers the whole width instead of following a bitmap.
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, editor.findViewById(R.id.rel).getLayoutParams().width);
	}

	@Test
	public void stickersAreAddedMovedPinchedRotatedAndDeleted() {
		open();
		click(R.id.btn_sticker);
		RecyclerView list = editor.findViewById(R.id.sticker_recyclerview);
		assertEquals(View.VISIBLE, list.getVisibility());
		// The list is expected to hold 56 bundled stickers.
		assertEquals(56, list.getAdapter().getItemCount());
		list.getChildAt(0).performClick();
		list.getChildAt(1).performClick();
		assertEquals(2, layer.getChildCount());
		View sticker = layer.getChildAt(0);
		float x = sticker.getX(), y = sticker.getY();
		Flow.touch(sticker, MotionEvent.ACTION_DOWN, 10, 10);
		// Touching a sticker must raise it to the top of the layer and show the delete button.
		assertSame(sticker, layer.getChildAt(1));
		assertEquals(View.VISIBLE, editor.findViewById(R.id.btn_delete).getVisibility());
		Flow.touch(sticker, MotionEvent.ACTION_MOVE, 30, 40);
		// The finger moved from (10, 10) to (30, 40), so the sticker moves by 20 and 30.
		assertEquals(x + 20, sticker.getX(), 0.01f);
		assertEquals(y + 30, sticker.getY(), 0.01f);
		Flow.touch2(sticker, MotionEvent.ACTION_POINTER_DOWN, 30, 40, 130, 40);
		Flow.touch2(sticker, MotionEvent.ACTION_MOVE, 30, 40, 30, 240);
		// The second finger moves from (130, 40) to (30, 240): the vector between the fingers goes
		// from (100, 0) to (0, 200), doubling its length and turning it by 90 degrees.
		assertEquals(2f, sticker.getScaleX(), 0.01f);
		assertEquals(90f, sticker.getRotation(), 0.01f);

		click(R.id.btn_delete);
		assertEquals(1, layer.getChildCount());
		// Delete removes the touched sticker and leaves only the other.
		assertNotSame(sticker, layer.getChildAt(0));
	}

	@Test
	public void textIsAddedEditedByDoubleTapAndCancelAddsNothing() {
		open();
		click(R.id.btn_text);
		Intent first = editText("Hello", 1);
		// A new text sticker starts TextActivity with empty text.
		assertEquals("", first.getStringExtra("text"));
		TextStickerView sticker = (TextStickerView) layer.getChildAt(0);
		assertEquals("Hello", sticker.getTextInfo().getText());
		assertTrue(sticker.getTextInfo().getFontName().startsWith("fonts/"));
		String font = sticker.getTextInfo().getFontName();

		click(R.id.btn_text);
		// A cancelled edit must not add a sticker.
		receive(234, Activity.RESULT_CANCELED, null);
		assertEquals(1, layer.getChildCount());
		click(R.id.btn_text);
		editText("Two", 0);
		assertEquals(2, layer.getChildCount());

		float x = sticker.getX();
		long t = SystemClock.uptimeMillis();
		// Two taps 100 ms apart at the same spot form a double tap on the first sticker, which
		// reopens TextActivity with its current text and font.
		for (long at : new long[] { t, t + 100 }) {
			sticker.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 5, 5, 0));
			sticker.dispatchTouchEvent(MotionEvent.obtain(at, at + 10, MotionEvent.ACTION_UP, 5, 5, 0));
		}
		Intent reopened = editText("Bye", 0);
		assertEquals("Hello", reopened.getStringExtra("text"));
		assertEquals(font, reopened.getStringExtra("fontName"));
		assertEquals(2, layer.getChildCount());
		assertEquals("Bye", sticker.getTextInfo().getText());
		// Editing replaces the text in place; the sticker keeps its position and the layer keeps
		// its count.
		assertEquals(x, sticker.getX(), 0.01f);

		Flow.touch(sticker, MotionEvent.ACTION_DOWN, 10, 10);
		Flow.touch(sticker, MotionEvent.ACTION_MOVE, 30, 10);
		// The edited text sticker still drags by the finger's 20 px.
		assertEquals(x + 20, sticker.getX(), 0.01f);
	}

	@Test
	public void tabsSwitchListsAndUpDownHidesAndShowsPanel() {
		open();
		click(R.id.btn_sticker);
		assertEquals(View.GONE, editor.findViewById(R.id.cutout_recyclerview).getVisibility());
		// The selected tab's frame uses crop_buttons1, and the other tabs use crop_buttons.
		assertEquals(R.drawable.crop_buttons1, shadowOf(editor.findViewById(R.id.btn_sticker_lay).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.crop_buttons, shadowOf(editor.findViewById(R.id.btn_cutout_lay).getBackground()).getCreatedFromResId());
		click(R.id.btn_up_down);
		// Up-down toggles the resource panel between gone and visible.
		assertEquals(View.GONE, editor.findViewById(R.id.res_container).getVisibility());
		click(R.id.btn_up_down);
		assertEquals(View.VISIBLE, editor.findViewById(R.id.res_container).getVisibility());
	}

	@Test
	public void saveWritesCompositionWithLogoWithoutTextBorderThenShares() throws Exception {
		open();
		click(R.id.btn_text);
		editText("Hi", 0);
		View text = layer.getChildAt(0);
		click(R.id.btn_save);
		Flow.settle();
		// Saving ends by starting ShareActivity with the saved file's path.
		Intent share = shadowOf(editor).getNextStartedActivity();
		assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
		assertTrue(share.getBooleanExtra("fromAddBackground", false));
		Bitmap saved = BitmapFactory.decodeFile(share.getStringExtra("path"));
		View canvas = editor.findViewById(R.id.rel);
		// The file holds the canvas at its own size.
		assertEquals(canvas.getWidth(), saved.getWidth());
		assertEquals(canvas.getHeight(), saved.getHeight());
		int logo = saved.getPixel(saved.getWidth() - 24, saved.getHeight() - 24);
		// A point 24 px in from the bottom-right corner must have the logo's colour at that spot,
		// showing the logo was stamped.
		assertEquals(0xffa70915, logo);
		// Just inside the text view's top-left corner, the saved pixel equals the background, so
		// the frame drawn while editing is left out.
		assertEquals(background().getPixel(1, 1), saved.getPixel((int) text.getX() + 1, (int) text.getY() + 1));
	}

	@Test
	public void saveThatCannotWriteClosesProgressAndOpensNoShareScreen() throws Exception {
		open();
		// With the folder path made uncreatable, save must close its progress dialog, start
		// nothing and show the directory toast.
		Flow.linkToNowhere(folder);
		click(R.id.btn_save);
		Flow.settle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(editor).getNextStartedActivity());
		assertTrue(ShadowToast.showedToast("Can't create directory to save image."));
		// A plain file now sits where the folder should be, so this save fails with the save error
		// toast instead.
		assertTrue(folder.delete() && folder.createNewFile());
		click(R.id.btn_save);
		Flow.settle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(editor).getNextStartedActivity());
		assertEquals(editor.getString(R.string.error_on_save), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backCloses() {
		open();
		click(R.id.btn_back);
		// Back only finishes the editor.
		assertTrue(editor.isFinishing());
	}
}
