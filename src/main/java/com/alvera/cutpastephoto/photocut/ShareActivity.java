/*
 * Shows a finished image whose path arrives in the launching intent, and offers back, home, share,
 * a store page, rating and a watermark dialog. onCreate reads the extras, wires every button and
 * posts LoadImageTask to run after layout. That task decodes the image, and when it keeps no
 * bitmap it shows the raw file and calls saveInBackground. Saving runs on a worker thread that
 * builds a bitmap from static fields of other activities and writes it as PNG to imagePath. The
 * thread records the outcome in saveSucceeded and dismisses a progress dialog, whose listener then
 * reports the result and reloads the image.
 */
package com.alvera.cutpastephoto.photocut;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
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

public class ShareActivity extends Activity {
    TextView headerText;
    ImageView imageView;
    Bitmap bitmap;
    String imagePath;
    ImageButton homeButton, shareButton, moreButton, rateButton,
            removeWatermarkButton;
    RelativeLayout tbgLayout, mainLayout;
    /**
     * Set from the showTbg extra. When true, the watermark row is hidden, the first-run watermark
     * dialog is skipped and the tbg_img background is not filled.
     */
    private boolean showTbg = false;
    /**
     * Chooses the save source in saveBitmapToFile: AddBackgroundActivity.resultBitmap when true,
     * otherwise a bitmap rebuilt from FeatherActivity and EraserActivity state.
     */
    private boolean fromAddBackground = false;
    /**
     * Being static, it holds the decor view of the most recently created ShareActivity and stays
     * set after that activity is destroyed.
     */
    public static View rootView;
    SharedPreferences prefs;
    Typeface typeface;
    /**
     * Written by the SaveImageTask worker thread and read by the progress dialog's dismiss
     * listener. saveInBackground resets it to false before starting the thread, so a true left
     * over from an earlier save is never reported.
     */
    private boolean saveSucceeded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, otherwise the framework throws
        // once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow()
                .setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_share);
        // setContentView runs first, so the root already holds the inflated layout when the
        // helpers receive it.
        ShareActivity.rootView = getWindow().getDecorView().getRootView();
        DisplayHelper.init(getApplicationContext(), ShareActivity.rootView);
        LayoutInitializer.init(getApplicationContext(), ShareActivity.rootView);
        AdsInitializer.init(getApplicationContext());
        imageView = (ImageView) findViewById(R.id.image);
        tbgLayout = (RelativeLayout) findViewById(R.id.tbg);
        homeButton = (ImageButton) findViewById(R.id.btn_home);
        shareButton = (ImageButton) findViewById(R.id.btn_share);
        moreButton = (ImageButton) findViewById(R.id.btn_more);
        rateButton = (ImageButton) findViewById(R.id.btn_rate);
        removeWatermarkButton = (ImageButton) findViewById(R.id.removewatermark);
        headerText = (TextView) findViewById(R.id.headertext);
        // The font is loaded once here and reused for the toolbar and for the watermark dialog's
        // texts.
        typeface = Typeface.createFromAsset(getAssets(), "Eras_Demi_ITC.ttf");
        TextView tv = (TextView) findViewById(R.id.txt_toolbar);
        tv.setTypeface(typeface);
        Intent intent_image_viewer = getIntent();
        // imagePath serves both as a plain file path (File, decodeFile, the save target) and,
        // after Uri.parse, as input to loadScaledBitmap; if the extra is missing it is null.
        imagePath = intent_image_viewer.getStringExtra("path");
        showTbg = intent_image_viewer.getBooleanExtra("showTbg", false);
        boolean shareOnly = intent_image_viewer.getBooleanExtra("shareOnly",
                false);
        fromAddBackground = intent_image_viewer.getBooleanExtra(
                "fromAddBackground", false);
        // Either flag hides the watermark row, but the automatic watermark dialog at the end of
        // onCreate checks only showTbg.
        if (showTbg || shareOnly) {
            findViewById(R.id.rwm_rel).setVisibility(View.GONE);
        }
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The screen width in pixels becomes the target width for scaling the loaded image.
        int w = metrics.widthPixels;

        mainLayout = (RelativeLayout) findViewById(R.id.main_rel);
        // post defers loading until the main layout is attached. The task still runs on the UI
        // thread, so it can touch views directly.
        mainLayout.post(new LoadImageTask(w));

        findViewById(R.id.btn_back).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Back closes only this screen and returns to whatever activity started
                        // it.
                        finish();

                    }
                });

        homeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent backIntent = new Intent(getApplicationContext(),
                        MainActivity.class);
                // Together, CLEAR_TOP and SINGLE_TOP bring an existing MainActivity forward,
                // remove the activities above it and deliver the intent to that instance through
                // onNewIntent instead of recreating it. finish then closes this screen as well.
                backIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                backIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(backIntent);
                finish();

            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // This indeterminate, non-cancelable progress dialog stays up until SendImageTask
                // dismisses it after handing off to the chooser.
                ProgressDialog dialog = ProgressDialog.show(ShareActivity.this, "", getString(R.string.plzwait), true);
                dialog.setCancelable(false);
                // The share intent is built and started on a separate thread, and any exception
                // there is swallowed inside run.
                new Thread(new SendImageTask(dialog)).start();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                    }
                });
            }
            class SendImageTask implements Runnable
            {
                final ProgressDialog dialog;
                @Override
                public void run() {
                    try {

                        Intent intentShare = new Intent(
                                Intent.ACTION_SEND);
                        // The file at imagePath is shared as it sits on disk; nothing is
                        // re-encoded here.
                        File imageFile = new File(imagePath);
                        Log.i("texting",
                                "File path " + imageFile.getAbsolutePath());
                        intentShare.setType("image/*");
                        intentShare.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
                        // The body is sharetext, a space, the app name, a period and a space, then
                        // sharetext1 followed directly by the store link with no separator.
                        String shareBody = getResources().getString(
                                R.string.sharetext)
                                + " "
                                + getResources().getString(
                                R.string.app_name)
                                + ". "
                                + getResources().getString(
                                R.string.sharetext1)
                                + "https://play.google.com/store/apps/details?id=com.alvera.cutpastephoto";
                        intentShare.putExtra(Intent.EXTRA_TEXT, shareBody);
                        intentShare.putExtra(Intent.EXTRA_STREAM, Uri
                                .fromFile(imageFile));
                        // createChooser makes the system show its app picker, titled with
                        // shareusing, even when a default share target is set.
                        startActivity(Intent
                                .createChooser(
                                        intentShare,
                                        getString(
                                                R.string.shareusing)));
                    } catch (Exception ee) {
                    }
                    // Runs both after the chooser starts and after a swallowed exception, so the
                    // progress dialog never stays up.
                    dialog.dismiss();
                }

                SendImageTask(ProgressDialog dialog)
                {
                    this.dialog = dialog;
                }
            }

        });
        moreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // ACTION_VIEW on an https link opens a store listing in whichever app handles that
                // link.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent
                        .setData(Uri
                                .parse("https://play.google.com/store/apps/developer?id=Sample+Dev+Studio"));
                startActivity(intent);
            }
        });
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the device-default dialog theme on API 14 and later, and the older
                // Theme_Dialog below that.
                int theme = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                        ? android.R.style.Theme_DeviceDefault_Dialog
                        : android.R.style.Theme_Dialog;
                AlertDialog alertDialog = new AlertDialog.Builder(
                        ShareActivity.this, theme).create();

                alertDialog.setTitle(getResources().getString(R.string.rate_us));
                alertDialog.setIcon(R.mipmap.ic_launcher);

                alertDialog.setMessage(getResources().getString(
                        R.string.rate_msg));
                // setButton is the positive button and setButton2 the negative one. The positive
                // button opens the app's store page and then cancels the rating dialog.
                alertDialog.setButton(getResources().getString(R.string.yes1),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {

                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent
                                        .setData(Uri
                                                .parse("https://play.google.com/store/apps/details?id=com.alvera.cutpastephoto"));

                                startActivity(intent);

                                dialog.cancel();

                            }
                        });
                alertDialog.setButton2(
                        getResources().getString(R.string.no1),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Declining the rating cancels this dialog and opens a second one
                                // that offers sending suggestions by email.
                                int theme = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                                        ? android.R.style.Theme_DeviceDefault_Dialog
                                        : android.R.style.Theme_Dialog;
                                AlertDialog alertDialog_nothanks = new AlertDialog.Builder(
                                        ShareActivity.this, theme)
                                        .create();
                                alertDialog_nothanks
                                        .setMessage(getResources().getString(
                                                R.string.sugg_msg));

                                alertDialog_nothanks
                                        .setButton(
                                                getResources().getString(
                                                        R.string.yes1),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(
                                                            DialogInterface thanksdialog,
                                                            int which) {

                                                        // ACTION_SENDTO with a bare mailto: URI limits the
                                                        // handlers to email apps; the recipient, subject and
                                                        // body come from extras.
                                                        Intent intent = new Intent(
                                                                Intent.ACTION_SENDTO);
                                                        intent.setData(Uri
                                                                .parse("mailto:"));
                                                        intent
                                                                .putExtra(
                                                                        Intent.EXTRA_EMAIL,
                                                                        new String[]{"feedback@support.example"});
                                                        intent
                                                                .putExtra(
                                                                        Intent.EXTRA_SUBJECT,
                                                                        getResources()
                                                                                .getString(
                                                                                        R.string.app_name));
                                                        intent
                                                                .putExtra(
                                                                        Intent.EXTRA_TEXT,
                                                                        getResources()
                                                                                .getString(
                                                                                        R.string.email_msg));
                                                        try {
                                                            startActivity(intent);
                                                        } catch (ActivityNotFoundException anfe) {
                                                            Toast.makeText(
                                                                    ShareActivity.this,
                                                                    getResources()
                                                                            .getString(
                                                                                    R.string.email_error),
                                                                    Toast.LENGTH_SHORT)
                                                                    .show();
                                                        }
                                                        // The suggestion dialog is cancelled whether or not
                                                        // an email app was found.
                                                        thanksdialog.cancel();
                                                    }
                                                });
                                alertDialog_nothanks
                                        .setButton2(
                                                getResources().getString(
                                                        R.string.no1),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(
                                                            DialogInterface dialog,
                                                            int id) {

                                                        dialog.cancel();
                                                    }
                                                });
                                // The window attribute is set before show, so the custom animation
                                // applies when the dialog appears.
                                alertDialog_nothanks
                                        .getWindow()
                                        .getAttributes().windowAnimations = R.style.DialogAnimation_;
                                alertDialog_nothanks.show();

                                dialog.cancel();
                            }
                        });
                alertDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_;
                alertDialog.show();

            }
        });
        removeWatermarkButton
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Each click builds a new dialog from the layout; nothing is kept between
                        // clicks.
                        final Dialog dialog = new Dialog(ShareActivity.this,
                                android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
                        dialog.setContentView(R.layout.remove_watermark_dialog);
                        // Only the entry animation depends on connectivity; the dialog's content
                        // is the same either way.
                        if (isNetworkConnected())
                            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimTheme_withads;
                        else
                            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimTheme;
                        DisplayMetrics metrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(
                                metrics);
                        int h = metrics.heightPixels;
                        // The dialog is sized to the full screen width and half the screen height,
                        // e.g. a 1080 by 1920 screen gives a 1080 by 960 dialog.
                        dialog.getWindow().getAttributes().width = metrics.widthPixels;
                        dialog.getWindow().getAttributes().height = h / 2;

                        TextView headertext = (TextView) dialog
                                .findViewById(R.id.headertext);
                        headertext.setTypeface(typeface);
                        TextView rwm = (TextView) dialog
                                .findViewById(R.id.remove_watermark_msg);
                        rwm.setTypeface(typeface);
                        Button watchad = (Button) dialog
                                .findViewById(R.id.watch_ad);
                        watchad.setTypeface(typeface);
                        Button nothanks = (Button) dialog
                                .findViewById(R.id.no_thanks);
                        nothanks.setTypeface(typeface);
                        // Both buttons get listeners that hold this dialog, so each can close it.
                        nothanks.setOnClickListener(new CloseDialogListener(dialog));
                        watchad.setOnClickListener(new WatchAdClickListener(dialog));
                        dialog.show();
                    }

                    // Closes the dialog it was built with; the no_thanks button uses it.
                    class CloseDialogListener implements View.OnClickListener
                    {
                        final Dialog dialog;
                        @Override
                        public void onClick(View v)
                        {
                            dialog.dismiss();
                        }
                        CloseDialogListener(Dialog dialog)
                        {
                            this.dialog = dialog;
                        }
                    }

                    // Holds the watermark dialog so that the alert it opens can replace that
                    // dialog when needed.
                    class WatchAdClickListener implements View.OnClickListener
                    {
                        final Dialog parentDialog;
                        @Override
                        public void onClick(View v) {

                            // When connected, the watermark dialog is dismissed and the alert
                            // takes its place. Otherwise the alert opens on top and the watermark
                            // dialog stays open beneath it.
                            if (isNetworkConnected()) {
                                final AlertDialog alertDialog = new AlertDialog.Builder(ShareActivity.this, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar).create();
                                alertDialog.setMessage(getResources().getString(R.string.check_internet));
                                alertDialog.setButton(getResources().getString(R.string.ok), new CloseAlertListener(alertDialog));
                                alertDialog.show();
                                parentDialog.dismiss();
                            } else {
                                final AlertDialog alertDialog = new AlertDialog.Builder(ShareActivity.this, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar).create();
                                alertDialog.setMessage(getResources().getString(R.string.check_internet));
                                alertDialog.setButton(getResources().getString(R.string.ok), new DismissAlertListener(alertDialog));
                                alertDialog.show();
                            }
                        }
                        WatchAdClickListener(Dialog parentDialog) {
                            this.parentDialog = parentDialog;
                        }

                        /**
                         * Behaves the same as DismissAlertListener; only the connected branch uses
                         * this one.
                         */
                        class CloseAlertListener implements DialogInterface.OnClickListener
                        {
                            final AlertDialog alertDialog;
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // alertDialog and the callback's dialog are the same alert, so the
                                // second dismiss call has nothing left to close.
                                alertDialog.dismiss();
                                dialog.dismiss();
                            }

                            CloseAlertListener(AlertDialog alertDialog)
                            {
                                this.alertDialog = alertDialog;
                            }
                        }

                        class DismissAlertListener implements DialogInterface.OnClickListener {
                            final AlertDialog alertDialog;
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                alertDialog.dismiss();
                                dialog.dismiss();
                            }

                            DismissAlertListener(AlertDialog alertDialog)
                            {
                                this.alertDialog = alertDialog;
                            }
                        }
                    }

                });
        // On the first visit without showTbg, a simulated tap opens the watermark dialog, and the
        // flag is then stored as false so later visits skip it. prefs stays null when showTbg is
        // true.
        if (!showTbg) {
            prefs = getSharedPreferences("WatermarkPrefs", MODE_PRIVATE);
            if (prefs.getBoolean("showWatermarkDialog", true)) {
                removeWatermarkButton.performClick();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("showWatermarkDialog", false);
                // commit writes synchronously, so the flag is on disk before onCreate returns and
                // lasts across app launches.
                editor.commit();
            }
        }
    }

    /**
     * Returns true only when an active network exists and reports itself connected. With no active
     * network, getActiveNetworkInfo gives null and the result is false.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        return networkInfo != null && networkInfo.isConnected();
    }

    @Override
    protected void onDestroy()
    {
        // Frees the bitmap's pixel memory right away; this is skipped when loading never kept a
        // bitmap, and the field is cleared after recycling.
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }

        super.onDestroy();
    }

    /**
     * Runs on the UI thread through post and picks the bitmap in stages: a scaled load at screen
     * width, a full decode after an IOException, and a raw decode plus saveInBackground when no
     * bitmap is kept.
     */
    class LoadImageTask implements Runnable
    {
        /**
         * The target width in pixels, taken from the screen width in onCreate.
         */
        final int width;
        @Override
        public void run() {
            try {
                // Here imagePath is parsed as a Uri, while the fallbacks below decode it as a
                // plain file path.
                bitmap = BitmapUtils.loadScaledBitmap(Uri.parse(imagePath),
                        ShareActivity.this, width);
            } catch (IOException e) {
                e.printStackTrace();
                // After an IOException the file is decoded at full size in ARGB_8888. If that
                // decode throws or runs out of memory, the task ends with nothing shown.
                if (bitmap == null) {
                    try {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        bitmap = BitmapFactory.decodeFile(imagePath, options);

                    } catch (Exception e1) {
                        e1.printStackTrace();
                        return;
                    } catch (OutOfMemoryError e1) {
                        e1.printStackTrace();
                        return;
                    }
                }
                imageView.setImageBitmap(bitmap);
                // tbg_img receives the tbg1 drawable scaled to the loaded image's exact size, e.g.
                // a 720 by 960 image gets a 720 by 960 background.
                if (!showTbg)
                    ((ImageView) findViewById(R.id.tbg_img))
                            .setImageBitmap(BitmapUtils.loadScaledResource(ShareActivity.this,
                                    R.drawable.tbg1, bitmap.getWidth(),
                                    bitmap.getHeight()));
                return;
            } catch (NullPointerException e) {
                e.printStackTrace();
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                    if (!showTbg)
                        ((ImageView) findViewById(R.id.tbg_img))
                                .setImageBitmap(BitmapUtils.loadScaledResource(
                                        ShareActivity.this, R.drawable.tbg1,
                                        bitmap.getWidth(), bitmap.getHeight()));
                    return;
                } else {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    imageView.setImageBitmap(BitmapFactory.decodeFile(imagePath, options));
                }

            }
            // Reached after a scaled load that returned without throwing, or after the
            // NullPointerException path with no bitmap. When bitmap is null here, the raw decode
            // is shown and saveInBackground then rebuilds the image and writes it.
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
                if (!showTbg)
                    ((ImageView) findViewById(R.id.tbg_img))
                            .setImageBitmap(BitmapUtils.loadScaledResource(ShareActivity.this,
                                    R.drawable.tbg1, bitmap.getWidth(),
                                    bitmap.getHeight()));
            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                imageView.setImageBitmap(BitmapFactory.decodeFile(imagePath, options));
                saveInBackground();
            }
        }
        LoadImageTask(int w)
        {
            this.width = w;
        }
    }

    /**
     * Shows a dialog, so it must run on the UI thread; its only caller here is LoadImageTask,
     * which runs there.
     */
    private void saveInBackground() {
        final ProgressDialog dialog = ProgressDialog.show(ShareActivity.this,
                "", getString(R.string.save_image_), true);
        dialog.setCancelable(false);
        saveSucceeded = false;
        new Thread(new SaveImageTask(dialog)).start();
        // The listener is registered after the thread starts; the worker's one-second sleep comes
        // before its dismiss call.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface arg0)
            {
                if (saveSucceeded) {
                    Toast.makeText(
                            getApplicationContext(),
                            getResources().getString(R.string.saved)
                                    + " " + imagePath,
                            Toast.LENGTH_SHORT).show();
                    // Reloads the saved file at the current bitmap's width. Coming from
                    // LoadImageTask, bitmap is null, so getWidth throws; the catch logs it and the
                    // else branch shows the file through setImageURI instead.
                    try {
                        bitmap = BitmapUtils.loadScaledBitmap(Uri.parse(imagePath),
                                ShareActivity.this, bitmap.getWidth());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    } else {
                        try {
                            imageView.setImageURI(Uri.parse(imagePath));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Every failure lands here, including an exception swallowed inside
                    // SaveImageTask.
                    Toast.makeText(
                            getApplicationContext(),
                            getResources().getString(R.string.error_on_save),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * The worker saves, waits one second and then dismisses the progress dialog, which triggers
     * the UI-thread listener that reads saveSucceeded.
     */
    class SaveImageTask implements Runnable{
        final ProgressDialog dialog;
        @Override
        public void run() {
            try {
                // If saveBitmapToFile throws instead of returning, saveSucceeded keeps the false
                // set by saveInBackground and the sleep is skipped.
                saveSucceeded = saveBitmapToFile();
                Thread.sleep(1000);
            } catch (Exception e) {
            }
            // Called even after an exception, so the dialog always closes. Dialog.dismiss may be
            // called from this worker thread, because the dialog moves the work onto the UI
            // thread.
            dialog.dismiss();
        }
        SaveImageTask(ProgressDialog dialog)
        {
            this.dialog = dialog;
        }
    }

    /**
     * Builds the bitmap to save and writes it as PNG to imagePath. It returns true only after the
     * file is written and the media scan broadcast is sent.
     */
    private boolean saveBitmapToFile() {
        File imageFile = new File(imagePath);
        Bitmap bitmap = null;
        if (fromAddBackground) {
            Bitmap b = AddBackgroundActivity.resultBitmap;
            // Works on a mutable copy, so recycling after the write leaves the other activity's
            // static bitmap intact.
            bitmap = b.copy(b.getConfig(), true);
        } else {

            Bitmap b = FeatherActivity.currentBitmap;
            // FeatherActivity.currentBitmap is copied, and the copy is later scaled to the
            // reloaded original's size.
            Bitmap curr = b.copy(b.getConfig(), true);

            try {
                Bitmap original = null;
                try {

                    // If this load throws IOException, original stays null and the next statement
                    // throws a NullPointerException that this method does not catch. SaveImageTask
                    // swallows it, so the save counts as failed.
                    original = BitmapUtils.loadScaledBitmap(
                            EraserActivity.imageSource, ShareActivity.this,
                            FeatherActivity.currentSize);

                } catch (IOException e) {
                    e.printStackTrace();
                }
                // curr is scaled to the original's width and height, so both inputs to applyMask
                // match, e.g. a 500 by 500 current bitmap against a 1000 by 800 original becomes
                // 1000 by 800.
                Bitmap cutout = BitmapUtils.applyMask(original, Bitmap
                        .createScaledBitmap(curr, original.getWidth(), original
                                .getHeight(), true));
                // original is recycled once the masked result exists, which frees its pixels
                // before the next allocation.
                original.recycle();
                bitmap = Bitmap.createBitmap(cutout.getWidth(), cutout
                        .getHeight(), cutout.getConfig());
                Canvas canvas = new Canvas(bitmap);
                // The canvas is filled white first and the cutout is drawn over it with default
                // source-over blending, so transparent cutout pixels come out white in the saved
                // file.
                canvas.drawColor(Color.WHITE);
                canvas.drawBitmap(cutout, 0, 0, null);
            } catch (OutOfMemoryError e) {
                try {
                    e.printStackTrace();
                    Log.i("texting","In OutOfMemoryError " + e.getMessage());
                    return false;
                } catch (Exception e1) {
                    e1.printStackTrace();
                    return false;
                }
            }
        }
        try {
            // The file is created only when missing; FileOutputStream truncates an existing file
            // in any case, so an earlier file at imagePath is overwritten.
            if (!imageFile.exists()) {
                imageFile.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(imageFile);
            // PNG is lossless, so the quality value of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
            bitmap.recycle();
            // The media scanner broadcast lets gallery apps see the new file without a full
            // storage rescan.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.fromFile(imageFile)));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
