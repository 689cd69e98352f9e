/*
 * Reads text and fontName from the launching intent and lists the files under the fonts asset
 * folder as asset paths. A tap in the grid switches the font shown in the edit box, and setFont
 * keeps fontName and the typeface in step. Done puts the edited text and that font name into a
 * copy of the incoming extras and returns RESULT_OK. Leaving by back sets no result, so the caller
 * sees a cancel.
 */
package com.alvera.cutpastephoto.photocut;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import com.alvera.cutpastephoto.R;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Edits the text of a sticker and picks its font from the font assets. Done returns every extra
 * it was opened with, "text" and "fontName" replaced by the edited ones.
 */
public class TextActivity extends Activity {
	private EditText editText;
	private String fontName;
	/**
	 * Font asset paths such as "fonts/x.ttf", in the order given to the grid's adapter.
	 */
	private final ArrayList<String> fonts = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_text);
		editText = (EditText) findViewById(R.id.edit_text);
		editText.setText(getIntent().getStringExtra("text"));
		// Runs before the font list is read; a missing extra becomes the empty name and the
		// default typeface.
		setFont(getIntent().getStringExtra("fontName"));
		try {
			for (String file : getAssets().list("fonts"))
				fonts.add("fonts/" + file);
		} catch (IOException e) {
			e.printStackTrace();
		}
		GridView grid = (GridView) findViewById(R.id.font_grid);
		grid.setAdapter(new FontAdapter(this, fonts));
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				setFont(fonts.get(position));
			}
		});
		findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Copying the incoming extras first means any other values the caller put in come
				// back unchanged.
				Intent result = new Intent().putExtras(getIntent());
				result.putExtra("text", editText.getText().toString());
				result.putExtra("fontName", fontName);
				setResult(RESULT_OK, result);
				finish();
			}
		});
	}

	private void setFont(String font) {
		// The empty name stands for the default typeface; a non-empty name must be an existing
		// asset path, or createFromAsset fails.
		fontName = font == null ? "" : font;
		editText.setTypeface(fontName.isEmpty() ? Typeface.DEFAULT
				: Typeface.createFromAsset(getAssets(), fontName));
	}
}
