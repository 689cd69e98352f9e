/*
 * Two buttons start the flow: one opens the system picker for an image and hands the returned Uri
 * to EraserActivity as its data, and the other opens AddBackgroundActivity with the fromMain extra
 * set.
 */
package com.alvera.cutpastephoto.photocut;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.alvera.cutpastephoto.R;

/**
 * The launcher: pick a photo to cut out, or open the background editor on the saved cut-outs.
 */
public class MainActivity extends Activity {
	/**
	 * Request code that ties the picker's result back to this screen.
	 */
	private static final int PICK_REQUEST = 9001;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		findViewById(R.id.btn_pick).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent pick = new Intent(Intent.ACTION_PICK);
				pick.setType("image/*");
				startActivityForResult(pick, PICK_REQUEST);
			}
		});
		findViewById(R.id.btn_saved).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(MainActivity.this, AddBackgroundActivity.class)
						.putExtra("fromMain", true));
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick or a result without data starts nothing.
		if (requestCode == PICK_REQUEST && resultCode == RESULT_OK && data != null)
			startActivity(new Intent(this, EraserActivity.class).setData(data.getData()));
		super.onActivityResult(requestCode, resultCode, data);
	}
}
