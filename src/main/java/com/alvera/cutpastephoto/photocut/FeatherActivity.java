/*
 * Shows the cutout made in EraserActivity over a template background, lets the seek bar soften its
 * edges, and saves it or passes it on to AddBackgroundActivity. The save button opens a three-way
 * dialog; the PNG and JPG choices lead to a resolution dialog, and every path ends in startSaving.
 * startSaving runs SaveImageTask on a worker thread, which calls savePng or saveJpg, and the
 * progress dialog's dismissal brings control back to the UI thread to choose the next screen or an
 * error dialog. The static currentBitmap holds the image on screen; a save swaps it for the
 * full-size output and then rebuilds it from EraserActivity.erasedBitmap and the seek bar value.
 */
package com.alvera.cutpastephoto.photocut;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.alvera.cutpastephoto.R;
import com.alvera.cutpastephoto.helpers.AdsInitializer;
import com.alvera.cutpastephoto.helpers.DisplayHelper;
import com.alvera.cutpastephoto.helpers.LayoutInitializer;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Implements OnClickListener for the save and back buttons wired in the layout, which onClick
 * tells apart by view id.
 */
public class FeatherActivity extends Activity implements OnClickListener
{
    private RelativeLayout mainLayout;
    private ImageView mainImage;
    private ImageView templateBgImage;
    /**
     * Holds the source photo reloaded at full size in onCreate; applyFeather rescales it to the
     * cutout's size and draws its colours through the blurred alpha layers.
     */
    private Bitmap maskBitmap;
    private SeekBar seekBar;
    /**
     * Public static, so it outlives this instance and can be read by other classes; it starts as
     * the erased cutout and is replaced by the feathered version or a save's full-size output.
     */
    public static Bitmap currentBitmap = null;
    public static View rootView;
    private String savedPath;
    /**
     * Logo image captured from logoLayout by JpgSaveListener; saveJpg reads it without a null
     * check, so the JPG path needs that capture first.
     */
    private Bitmap overlayBitmap = null;
    Typeface typeface;
    /**
     * Each of these three flags decides whether its button in the resolution dialog can be
     * clicked; a chosen size clears its flag, so the retry dialog shows it grey.
     * allowNormalResolution also gates the out-of-memory retry in savePng and saveJpg.
     */
    private boolean allowMaxResolution;
    private boolean allowHighResolution;
    private boolean allowNormalResolution;
    /**
     * True selects PNG output with transparency and false selects JPEG on white; it is also sent
     * to ShareActivity as "showTbg".
     */
    private boolean showTemplateBg = true;
    /**
     * Written by the worker thread in savePng or saveJpg and read by the progress dialog's dismiss
     * listener on the UI thread.
     */
    private boolean saveSucceeded = false;
    /**
     * True means save to a file and open ShareActivity; false, set by AddBackgroundListener, means
     * process at full size and open AddBackgroundActivity instead.
     */
    private boolean isSaveMode = true;
    LinearLayout logoLayout;
    private int screenWidth;
    /**
     * Size in pixels of the longer side used by the latest save attempt; onCreate starts it at the
     * screen width.
     */
    public static int currentSize;
    /**
     * Screen height minus a 105 dp strip, used as the height bound when loading the template
     * background.
     */
    private int availableHeight;

    /**
     * Receives a one-element array that ProcessImageTask fills on a worker thread, and reads it
     * only once the progress dialog is dismissed, when the result is ready.
     */
    class FeatherResultListener implements DialogInterface.OnDismissListener {
        private final Bitmap[] resultBitmap;

        FeatherResultListener(Bitmap[] resultBitmap) {
            this.resultBitmap = resultBitmap;
        }

        public void onDismiss(DialogInterface dialog) {
            // Stores the feathered result as the shared current bitmap, so a later save and the
            // screen use the same image.
            FeatherActivity.currentBitmap = this.resultBitmap[0];
            mainImage.setImageBitmap(FeatherActivity.currentBitmap);

        }
    }

    /**
     * Does its work only when the finger is lifted, so one feather pass runs per drag, not one per
     * progress step.
     */
    class SmoothSeekBarListener implements OnSeekBarChangeListener {
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
            // A value of zero skips feathering and shows the untouched erased cutout; this also
            // keeps a zero blur radius out of createFeatherLayers.
            if (seekBar.getProgress() == 0) {
                FeatherActivity.currentBitmap = EraserActivity.erasedBitmap;
                mainImage.setImageBitmap(FeatherActivity.currentBitmap);
            } else {

                // Any other value feathers the erased cutout on a background thread, with the
                // progress value used as the blur radius in pixels.
                processBitmap(EraserActivity.erasedBitmap, seekBar.getProgress());
            }
        }
    }

    /**
     * Resets every resolution flag so a new save offers all sizes again.
     */
    private void showSaveOptions() {
        allowMaxResolution = true;
        allowHighResolution = true;
        allowNormalResolution = true;
        isSaveMode = true;
        // Reuses layout_save, which holds three buttons: add background, save PNG, and save JPG;
        // showResolutionDialog later relabels the same buttons with sizes.
        Dialog dialog = new Dialog(FeatherActivity.this);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_save);
        TextView addBackground = (TextView) dialog
                .findViewById(R.id.btn_add_bg);
        addBackground.setTypeface(typeface);
        addBackground.setOnClickListener(new AddBackgroundListener(dialog));

        TextView png = (TextView) dialog
                .findViewById(R.id.btn_save_png);
        png.setTypeface(typeface);
        png.setOnClickListener(new PngSaveListener(dialog));
        TextView jpg = (TextView) dialog.findViewById(R.id.btn_save_jpg);
        jpg.setTypeface(typeface);
        jpg.setOnClickListener(new JpgSaveListener(dialog));
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_;
        dialog.show();
    }

    /**
     * Stores the size, clears the success flag, and shows a blocking progress dialog while
     * SaveImageTask works; all follow-up work happens in the dismiss listener.
     */
    private void startSaving(int size) {
        currentSize = size;
        // Reset before each attempt so the dismiss listener sees only this attempt's outcome.
        saveSucceeded = false;
        ProgressDialog pd = ProgressDialog.show(this, "", isSaveMode ? getString(R.string.save_image_)
                : getString(R.string.processing_image), true);
        pd.setCancelable(false);
        // The worker dismisses the progress dialog when it finishes, which runs the listener below
        // on the UI thread.
        new Thread(new SaveImageTask(size, pd)).start();

        pd.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // On success, save mode shows the path and opens ShareActivity with it; background
                // mode opens AddBackgroundActivity.
                if (saveSucceeded) {
                    if (isSaveMode) {
                        Toast.makeText(getApplicationContext(), getString(R.string.saved) + " " + savedPath, Toast.LENGTH_SHORT)
                                .show();
                        Intent i = new Intent(FeatherActivity.this,
                                ShareActivity.class);
                        i.putExtra("path", savedPath);
                        i.putExtra("showTbg", showTemplateBg);
                        startActivity(i);
                    } else {
                        startActivity(new Intent(FeatherActivity.this, AddBackgroundActivity.class));
                    }
                } else {
                    // A failed save in save mode offers the resolution dialog again, in which
                    // sizes already tried are greyed out; a failure in background mode shows
                    // nothing.
                    if (isSaveMode) {
                        @SuppressLint("InlinedApi")
                        int style = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? android.R.style.Theme_DeviceDefault_Dialog : android.R.style.Theme_Dialog;
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(FeatherActivity.this, style);
                        alertDialogBuilder.setTitle(FeatherActivity.this.getResources().getString(R.string.resolution_error_title));
                        alertDialogBuilder.setMessage(FeatherActivity.this.getResources().getString(R.string.rsolution_error_msg));
                        alertDialogBuilder.setCancelable(false);
                        alertDialogBuilder.setPositiveButton(FeatherActivity.this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @TargetApi(23)
                            @Override
                            // Let the user pick a smaller resolution after a failed save
                            public void onClick(DialogInterface dialog, int which) {
                                showResolutionDialog();
                            }
                        });

                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_;
                        alertDialog.show();
                    }
                }
            }
        });
    }

    /**
     * Builds the target path and writes the image off the UI thread; it dismisses the progress
     * dialog on each exit from the try block so the dismiss listener runs.
     */
    private class SaveImageTask implements Runnable {

        final int size;
        final ProgressDialog progressDialog;

        SaveImageTask(int size, ProgressDialog pd) {
            this.size = size;
            progressDialog = pd;
        }

        @Override
        public void run() {
            try {
                // Output goes to a fixed folder under the public DCIM directory, which is created
                // when it is missing.
                File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "/Auto Photo Cut Paste");
                if (!mediaStorageDir.exists()) {
                    if (!mediaStorageDir.mkdirs()) {
                        Log.d("", "Can't create directory to save image.");
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(getApplicationContext(), "Can't create directory to save image.", Toast.LENGTH_LONG).show();
                            }
                        });
                        progressDialog.dismiss();
                        return;
                    }
                }
                // The name is made unique by the current time in milliseconds, and its extension
                // follows showTemplateBg, for example Photo_1700000000000.png.
                String fileName = "Photo_" + System.currentTimeMillis() + (showTemplateBg ? ".png" : ".jpg");
                savedPath = mediaStorageDir.getPath() + File.separator + fileName;
                File saveFile = new File(savedPath);
                if (showTemplateBg) {
                    savePng(saveFile, size);
                    progressDialog.dismiss();
                } else {
                    saveJpg(saveFile, size);
                    progressDialog.dismiss();
                }
                // Waits one second after the file is written and dismisses the dialog again.
                Thread.sleep(1000);
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Renders the cutout at the requested longer-side size and writes it as a lossless PNG, then
     * restores the preview bitmap and retries at a smaller size after an out-of-memory error.
     */
    private void savePng(File saveFile, int size) {
        currentSize = size;
        Log.i("texting", "In savePNGImage " + size);
        Bitmap b = null;
        boolean outOfMemory = false;
        try {

            // Decodes the source photo with its longer side scaled to the given size; the cutout
            // is then stretched to the same width and height so applyMask receives two bitmaps of
            // equal size.
            b = BitmapUtils.loadScaledBitmap(EraserActivity.imageSource, this, size);
            currentBitmap = Bitmap.createScaledBitmap(
                    currentBitmap, b.getWidth(),
                    b.getHeight(), true);
            currentBitmap = BitmapUtils
                    .applyMask(b, currentBitmap);

            // The decoded source is no longer needed after masking and is freed here to lower peak
            // memory.
            b.recycle();
            if (!saveFile.exists()) {
                saveFile.createNewFile();
            }

            FileOutputStream ostream = new FileOutputStream(
                    saveFile);
            currentBitmap.compress(
                    Bitmap.CompressFormat.PNG,
                    100, ostream);
            ostream.flush();
            ostream.close();
            // Set only after the stream closes, so a partly written file never counts as a
            // success.
            saveSucceeded = true;
            // Asks the media scanner to index the new file so gallery apps can find it.
            sendBroadcast(new Intent(
                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.fromFile(saveFile)));
        } catch (OutOfMemoryError e) {
            outOfMemory = true;
            e.printStackTrace();
            Log.i("texting", "In OutOfMemoryError "
                    + e.getMessage());
        } catch (Throwable e) {
            // any other failure is not retried: a smaller size would fail the same way
        } finally {
            try {
                Log.i("texting", "In Finally");
                if (b != null) {
                    b.recycle();

                }
                // currentBitmap now holds the full-size output, so it is rebuilt at preview size
                // from the erased cutout and the current seek bar value before the UI uses it
                // again.
                if (seekBar.getProgress() == 0) {
                    currentBitmap = EraserActivity.erasedBitmap;
                } else {

                    currentBitmap = applyFeather(
                            EraserActivity.erasedBitmap,
                            seekBar.getProgress());
                }

                // retry at 90% of the size while memory runs out
                if (outOfMemory && !allowNormalResolution && !saveSucceeded) {
                    // Each retry cuts the size by a tenth and truncates it, for example 2000 to
                    // 1800 to 1620, and continues until a write succeeds or an error other than
                    // out-of-memory occurs.
                    savePng(saveFile, (int) (size * 0.9f));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Works like savePng but writes JPEG, so it fills the background white and stamps the captured
     * logo in the bottom-right corner.
     */
    private void saveJpg(File saveFile, int size) {
        Log.i("texting", "In saveJPGImage " + size);
        Bitmap b = null;
        boolean outOfMemory = false;
        try {

            b = BitmapUtils.loadScaledBitmap(EraserActivity.imageSource, this, size);
            float imageWidth = b.getWidth();
            float imageHeight = b.getHeight();

            // Get the width and height of the selected logo
            float logoWidth = overlayBitmap.getWidth();
            float logoHeight = overlayBitmap.getHeight();
            // logoRatio is width over height and ratioLogo its inverse; they keep the logo's
            // aspect when it has to shrink to fit the photo.
            float logoRatio = logoWidth / logoHeight;
            float ratioLogo = logoHeight / logoWidth;

            currentBitmap = Bitmap.createScaledBitmap(currentBitmap, b.getWidth(), b.getHeight(), true);
            currentBitmap = BitmapUtils.applyMask(b, currentBitmap);

            b.recycle();
            // check if the logo selected is larger in size than photo
            if (logoWidth > imageWidth) {
                // For example, a 600x200 logo on a 500-wide photo becomes 500x166, keeping its 3:1
                // shape.
                overlayBitmap = Bitmap.createScaledBitmap(overlayBitmap, (int) imageWidth, (int) (imageWidth * ratioLogo), false);
            } else if (logoHeight > imageHeight) {
                overlayBitmap = Bitmap.createScaledBitmap(overlayBitmap, (int) (imageHeight * logoRatio), (int) imageHeight, false);
            }

            // Create a Bitmap according to image width and height
            Bitmap temp = Bitmap.createBitmap(currentBitmap.getWidth(), currentBitmap.getHeight(),
                    currentBitmap.getConfig());

            // Canvas for drawing bitmap
            Canvas canvas = new Canvas(temp);
            // JPEG has no alpha, so transparent parts of the cutout become white instead of black.
            canvas.drawColor(Color.WHITE);

            canvas.drawBitmap(currentBitmap, 0, 0, null);

            // The offsets place the logo's right and bottom edges on the photo's right and bottom
            // edges.
            canvas.drawBitmap(overlayBitmap, imageWidth - overlayBitmap.getWidth(),
                    imageHeight - overlayBitmap.getHeight(), null);

            if (!saveFile.exists()) {
                saveFile.createNewFile();
            }

            FileOutputStream out = new FileOutputStream(saveFile);
            temp.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            temp.recycle();
            // The logo is freed after one use, so each JPG save needs a fresh capture from
            // JpgSaveListener.
            overlayBitmap.recycle();
            saveSucceeded = true;
            sendBroadcast(
                    new Intent(
                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            Uri.fromFile(saveFile)));
        } catch (OutOfMemoryError e) {
            outOfMemory = true;
            e.printStackTrace();
            Log.i("texting", "In OutOfMemoryError "
                    + e.getMessage());
        } catch (Throwable e) {
            // any other failure is not retried: a smaller size would fail the same way
        } finally {
            try {
                Log.i("texting", "In Finally");
                if (b != null) {
                    b.recycle();
                }
                if (seekBar.getProgress() == 0) {
                    currentBitmap = EraserActivity.erasedBitmap;
                } else {

                    currentBitmap = applyFeather(
                            EraserActivity.erasedBitmap,
                            seekBar.getProgress());
                }

                // retry at 90% of the size while memory runs out
                if (outOfMemory && !allowNormalResolution && !saveSucceeded) {
                    saveJpg(saveFile, (int) (size * 0.9f));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Reads only the source photo's dimensions and offers three sizes; each button is active only
     * while its allow flag is set.
     */
    private void showResolutionDialog() {
        try {
            BitmapFactory.Options dimensions = BitmapUtils.decodeBounds(EraserActivity.imageSource, this);
            int maxWidth = dimensions.outWidth;
            int maxHeight = dimensions.outHeight;
            // High is 60% and normal is 40% of the full size, so a 4000x3000 photo offers
            // 4000x3000, 2400x1800 and 1600x1200.
            int highWidth = (int) (dimensions.outWidth * .60f);
            int highHeight = (int) (dimensions.outHeight * .60f);
            int normalWidth = (int) (dimensions.outWidth * .40f);
            int normalHeight = (int) (dimensions.outHeight * .40f);
            Dialog dialog = new Dialog(FeatherActivity.this);
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.layout_save);
            TextView maxResolution = (TextView) dialog.findViewById(R.id.btn_add_bg);
            maxResolution.setText(getResources().getString(R.string.max_resol) + "\n" + maxWidth + " x " + maxHeight);
            maxResolution.setTypeface(typeface);
            // An inactive button gets no click listener and is drawn grey with faded text, so it
            // cannot start a save.
            if (allowMaxResolution) {
                maxResolution.setOnClickListener(new MaxResolutionListener(dialog, maxWidth, maxHeight));
                maxResolution.setBackgroundColor(Color.parseColor("#a70915"));
                maxResolution.setTextColor(Color.WHITE);
            } else {
                maxResolution.setBackgroundColor(Color.GRAY);
                maxResolution.setTextColor(Color.parseColor("#3c000000"));
            }
            TextView highResolution = (TextView) dialog.findViewById(R.id.btn_save_png);
            highResolution.setText(getResources().getString(R.string.high_resol) + "\n" + highWidth + " x " + highHeight);
            highResolution.setTypeface(typeface);
            if (allowHighResolution) {
                highResolution.setOnClickListener(new HighResolutionListener(dialog, highWidth, highHeight));
                highResolution.setBackgroundColor(Color.parseColor("#a70915"));
                highResolution.setTextColor(Color.WHITE);
            } else {
                highResolution.setBackgroundColor(Color.GRAY);
                highResolution.setTextColor(Color.parseColor("#3c000000"));
            }
            TextView normalResolution = (TextView) dialog.findViewById(R.id.btn_save_jpg);
            // Unlike the other two buttons, the normal button's label shows no dimensions.
            normalResolution.setText(getResources().getString(R.string.normal_resol));
            normalResolution.setTypeface(typeface);
            if (allowNormalResolution) {
                normalResolution.setOnClickListener(new NormalResolutionListener(dialog, normalWidth, normalHeight));
                normalResolution.setBackgroundColor(Color.parseColor("#a70915"));
                normalResolution.setTextColor(Color.WHITE);
            } else {
                normalResolution.setBackgroundColor(Color.GRAY);
                normalResolution.setTextColor(Color.parseColor("#3c000000"));
            }
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_;
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Skips the resolution dialog and processes at the photo's full size, then opens
     * AddBackgroundActivity from the dismiss listener instead of writing a visible result.
     */
    private class AddBackgroundListener implements OnClickListener {
        final Dialog dialog;

        AddBackgroundListener(Dialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            dialog.dismiss();
            showTemplateBg = true;
            // Clearing this flag enables the out-of-memory retry loop for this path.
            allowNormalResolution = false;
            isSaveMode = false;
            try {
                BitmapFactory.Options dimensions = BitmapUtils.decodeBounds(EraserActivity.imageSource, FeatherActivity.this);
                int width = dimensions.outWidth;
                int height = dimensions.outHeight;
                // Passes the longer side, for example 4000 for a 4000x3000 photo.
                startSaving(width > height ? width : height);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class PngSaveListener implements OnClickListener {
        final Dialog dialog;

        PngSaveListener(Dialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            dialog.dismiss();
            // The dialog only appears on screen, so setting the format flag right after it still
            // takes effect before any size can be tapped.
            showResolutionDialog();
            showTemplateBg = true;
        }
    }

    private class JpgSaveListener implements OnClickListener {
        final Dialog dialog;

        JpgSaveListener(Dialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            // The logo layout is normally invisible; it is shown briefly so its drawing cache can
            // be rendered, then copied into a bitmap and hidden again.
            logoLayout.setVisibility(View.VISIBLE); // Set to visible
            // Enable the drawing cache for logo layout
            // so that it can be converted to bitmap
            logoLayout.setDrawingCacheEnabled(true);
            // The copy is taken because the drawing cache is released when caching is turned off
            // on the next line.
            overlayBitmap = Bitmap.createBitmap(logoLayout.getDrawingCache());
            // Disable the drawing cache
            logoLayout.setDrawingCacheEnabled(false);
            logoLayout.setVisibility(View.INVISIBLE); // Set to invisible
            dialog.dismiss();
            showResolutionDialog();
            showTemplateBg = false;
        }
    }

    /**
     * Starts a save at the photo's full size and then disables this option, so it is greyed out if
     * the save fails and the dialog reopens.
     */
    private class MaxResolutionListener implements OnClickListener {
        final Dialog dialog;
        final int width;
        final int height;

        MaxResolutionListener(Dialog dialog, int width, int height) {
            this.dialog = dialog;
            this.width = width;
            this.height = height;
        }

        @Override
        public void onClick(View v) {
            dialog.dismiss();
            startSaving(width > height ? width : height);
            allowMaxResolution = false;
        }
    }

    private class HighResolutionListener implements OnClickListener {
        final Dialog dialog;
        final int width;
        final int height;

        HighResolutionListener(Dialog dialog, int width, int height) {
            this.dialog = dialog;
            this.width = width;
            this.height = height;
        }

        @Override
        public void onClick(View v) {
            dialog.dismiss();
            startSaving(width > height ? width : height);
            allowHighResolution = false;
        }
    }

    /**
     * Choosing the smallest size also clears allowNormalResolution, which turns on the
     * out-of-memory retry in savePng and saveJpg.
     */
    private class NormalResolutionListener implements OnClickListener {
        final Dialog dialog;
        final int width;
        final int height;

        NormalResolutionListener(Dialog dialog, int width, int height) {
            this.dialog = dialog;
            this.width = width;
            this.height = height;
        }

        @Override
        public void onClick(View v) {
            dialog.dismiss();
            startSaving(width > height ? width : height);
            allowNormalResolution = false;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.save_image_btn:
                showSaveOptions();
                break;
            case R.id.btn_back:
                finish();
                break;
        }
    }

    /**
     * Expects EraserActivity's static image fields to be set already, because the mask bitmap and
     * the first preview come from them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_feather);
        rootView = getWindow().getDecorView().getRootView();
        DisplayHelper.init(getApplicationContext(), rootView);
        LayoutInitializer.init(getApplicationContext(), rootView);
        AdsInitializer.init(getApplicationContext());
        typeface = Typeface.createFromAsset(getAssets(), "Eras_Demi_ITC.ttf");
        templateBgImage = (ImageView) findViewById(R.id.tbg_img);
        mainImage = (ImageView) findViewById(R.id.main_img);
        mainLayout = (RelativeLayout) findViewById(R.id.main_rel);
        logoLayout = (LinearLayout) findViewById(R.id.logo_ll);
        try {
            // Loads the source photo with its longer side matching the erased image's longer side,
            // as the colour layer for feathering.
            maskBitmap = BitmapUtils.loadScaledBitmap(EraserActivity.imageSource, this, (EraserActivity.imageWidth > EraserActivity.imageHeight) ? EraserActivity.imageWidth : EraserActivity.imageHeight);
            currentBitmap = EraserActivity.erasedBitmap;
        } catch (Exception e) {
            e.printStackTrace();
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int height = metrics.heightPixels;
        screenWidth = metrics.widthPixels;

        // Reserves 105 dp of screen height for the header and controls; the rest bounds the
        // background image.
        int diff = BitmapUtils.dpToPx(this, 105);
        availableHeight = height - diff;
        currentSize = screenWidth;

        // Maps backgroundIndex 1 to 6 onto the six template drawables; any other value falls back
        // to the first one.
        int backgroundImage = EraserActivity.backgroundIndex == 1 ? R.drawable.tbg : EraserActivity.backgroundIndex == 2 ? R.drawable.tbg1
                : EraserActivity.backgroundIndex == 3 ? R.drawable.tbg2 : EraserActivity.backgroundIndex == 4 ? R.drawable.tbg3
                : EraserActivity.backgroundIndex == 5 ? R.drawable.tbg4 : EraserActivity.backgroundIndex == 6 ? R.drawable.tbg5 : R.drawable.tbg;
        // Posted so the background loads after the layout is attached.
        mainLayout.post(new BackgroundLoader(backgroundImage));

        mainImage.setOnTouchListener(new DragTouchListener().setEnabled(true));
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // Starts at zero so the first preview is the unfeathered cutout.
        seekBar.setProgress(0);
        seekBar.setOnSeekBarChangeListener(new SmoothSeekBarListener());
        ((TextView) findViewById(R.id.headertext)).setTypeface(typeface);
        ((TextView) findViewById(R.id.txt_smooth)).setTypeface(typeface);

    }

    /**
     * Runs applyFeather on a worker thread behind a blocking progress dialog; the result reaches
     * the screen through FeatherResultListener when the dialog is dismissed.
     */
    void processBitmap(Bitmap resultBmp, int value) {
        ProgressDialog progressDialog = ProgressDialog.show(this, "",
                getString(R.string.processing_image), true);
        progressDialog.setCancelable(false);
        // A one-slot array lets the worker hand its bitmap to the dismiss listener without any
        // other shared field.
        Bitmap[] resultBitmap = new Bitmap[1];
        new Thread(new ProcessImageTask(resultBitmap, resultBmp, value, progressDialog)).start();
        progressDialog.setOnDismissListener(new FeatherResultListener(resultBitmap));
    }

    private class ProcessImageTask implements Runnable {

        final Bitmap[] results;
        final Bitmap source;
        final int size;
        final ProgressDialog progressDialog;

        ProcessImageTask(Bitmap[] results, Bitmap source, int size, ProgressDialog progressDialog) {
            this.results = results;
            this.source = source;
            this.size = size;
            this.progressDialog = progressDialog;
        }

        @Override
        public void run() {
            // Dismissing the dialog right after storing the result ensures the listener reads a
            // filled slot.
            results[0] = applyFeather(source, size);
            progressDialog.dismiss();
        }
    }

    /**
     * Blurs the alpha channel of a {@link Bitmap} and returns a shrunk and an expanded copy.
     *
     * @param input {@link Bitmap} whose alpha channel is blurred
     * @return [0] smaller blur bitmap, [1] bigger blur bitmap
     */
    public Bitmap[] createFeatherLayers(Bitmap input, int blurValue)
    {

        Bitmap blur = Bitmap.createBitmap(input.getWidth(), input.getHeight(), input.getConfig());
        // extractAlpha keeps only the cutout's transparency, so the blur spreads its outline and
        // not its colours.
        Bitmap alpha = input.extractAlpha();

        Canvas canvas = new Canvas();
        canvas.setBitmap(blur);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // The blur value doubles as the blur radius in pixels and as the shrink and grow margin in
        // the two layers below.
        paint.setMaskFilter(new BlurMaskFilter(blurValue, BlurMaskFilter.Blur.NORMAL));

        canvas.drawBitmap(alpha, 0, 0, paint);

        return new Bitmap[]{shrinkBitmap(blur, blurValue), expandBitmap(blur, blurValue)};
    }

    /**
     * Scales the bitmap down by 2*size pixels in each dimension and centres it on a canvas of the
     * original size, leaving an empty border size pixels wide; for example, 500x400 with size 10
     * draws a 480x380 image at (10,10). A size of at least half the width or height gives
     * createScaledBitmap a width or height of zero or less, which it rejects.
     */
    public Bitmap shrinkBitmap(Bitmap source, int size) {
        Bitmap smallerBlur = Bitmap.createBitmap(source.getWidth(), source.getHeight(), source.getConfig());

        Bitmap scaled = Bitmap.createScaledBitmap(source, source.getWidth() - size * 2, source.getHeight() - size * 2, true);

        Canvas canvas = new Canvas();
        canvas.setBitmap(smallerBlur);
        canvas.drawBitmap(scaled, size, size, null);

        return smallerBlur;
    }

    /**
     * Scales the bitmap up by 2*size pixels in each dimension and draws it offset by -size, so the
     * result keeps the original size and crops an equal margin on every side; for example, 500x400
     * with size 10 draws a 520x420 image at (-10,-10).
     */
    public Bitmap expandBitmap(Bitmap source, int size) {
        Bitmap biggerBlur = Bitmap.createBitmap(source.getWidth(), source.getHeight(), source.getConfig());

        Bitmap scaled = Bitmap.createScaledBitmap(source, source.getWidth() + size * 2, source.getHeight() + size * 2, true);

        Canvas canvas = new Canvas();
        canvas.setBitmap(biggerBlur);
        canvas.drawBitmap(scaled, -size, -size, null);

        return biggerBlur;
    }

    /**
     * Builds the feathered image in two SRC_IN passes: first it keeps the mask colours only where
     * the expanded blur has alpha, then it keeps that result only where the shrunk blur has alpha.
     * The final alpha is the product of both blurred layers, so edges fade out slightly inside the
     * original outline. On any exception or out-of-memory error it returns the input unchanged.
     */
    private Bitmap applyFeather(Bitmap bitmap, int value) {

        try {
            Bitmap resultBmp = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());

            // Stores the rescaled mask back into the field, so later calls scale from this copy
            // and not from the originally loaded one.
            maskBitmap = Bitmap.createScaledBitmap(maskBitmap, bitmap.getWidth(), bitmap.getHeight(), false);

            Bitmap bitmaps[] = createFeatherLayers(bitmap, value);

            Canvas resultCanvas = new Canvas();
            resultCanvas.setBitmap(resultBmp);

            Paint resultPaint = new Paint();
            resultPaint.setAntiAlias(true);

            // The expanded blur is drawn first so it acts as the destination whose alpha SRC_IN
            // uses.
            resultCanvas.drawBitmap(bitmaps[1], 0, 0, resultPaint);

            // Keep only the mask pixels inside the bigger blur
            resultPaint.setXfermode(new PorterDuffXfermode(
                    PorterDuff.Mode.SRC_IN));
            resultCanvas.drawBitmap(maskBitmap, 0, 0, resultPaint);

            // Get this feathered with the background.
            Bitmap featheredBmp = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());

            Canvas finalCanvas = new Canvas();
            finalCanvas.setBitmap(featheredBmp);

            Paint finalPaint = new Paint();
            finalPaint.setAntiAlias(true);

            // The shrunk blur is the destination here, so its softer, tighter edge sets the final
            // outline.
            finalCanvas.drawBitmap(bitmaps[0], 0, 0, finalPaint);

            // Keep only the previous result inside the smaller blur
            finalPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            finalCanvas.drawBitmap(resultBmp, 0, 0, finalPaint);

            bitmaps[0].recycle();
            bitmaps[1].recycle();
            // Replaces the return value only after both passes complete, so a failure part way
            // through returns the original bitmap.
            bitmap = featheredBmp;
        } catch (Exception e) {

        } catch (OutOfMemoryError e) {

        }
        return bitmap;

    }

    /**
     * Runs on the UI thread after layout, and loads the chosen template scaled to fit the screen
     * width and the available height.
     */
    private class BackgroundLoader implements Runnable {
        final int bgResId;

        BackgroundLoader(int id) {
            bgResId = id;
        }

        @Override
        public void run() {
            templateBgImage
                    .setImageBitmap(BitmapUtils.loadScaledResource(
                            FeatherActivity.this, bgResId,
                            screenWidth, availableHeight));
            // Shows the current cutout over the background once the background is set.
            mainImage.setImageBitmap(currentBitmap);
        }
    }

    /**
     * Frees the large bitmaps this activity holds; currentBitmap is static, so it is also set to
     * null to drop the reference beyond this instance.
     */
    @Override
    protected void onDestroy() {
        if (maskBitmap != null) {
            maskBitmap.recycle();
            maskBitmap = null;
        }
        if (overlayBitmap != null) {
            overlayBitmap.recycle();
            overlayBitmap = null;
        }
        if (currentBitmap != null) {
            currentBitmap.recycle();
            currentBitmap = null;

        }

        super.onDestroy();
    }
}
