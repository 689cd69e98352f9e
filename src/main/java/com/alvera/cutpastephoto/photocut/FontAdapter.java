/*
 * Supplies a grid with one text cell per font asset path and draws each cell's label in the
 * typeface loaded from that asset. Cells are inflated once and then reused through a holder stored
 * in the view's tag.
 */
package com.alvera.cutpastephoto.photocut;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alvera.cutpastephoto.R;

import java.util.ArrayList;

/**
 * Adapter class to handle rendering the text font options
 */
public class FontAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Asset-relative font file paths; a grid position indexes this list directly.
	 */
	private final ArrayList<String> fileNames;

	public FontAdapter(Context context, ArrayList<String> fileNames) {

		this.context = context;
		this.fileNames = fileNames;
	}

	@Override
	public int getCount() {

		// The cell count equals the number of font paths, so an empty list shows no cells.
		return fileNames.size();
	}

	@Override
	public Object getItem(int position) {

		return null;
	}

	@Override
	public long getItemId(int position) {

		return 0;
	}

	// setting values to the gridview
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.grid_assets, null);
			viewHolder = new ViewHolder();
			viewHolder.label = (TextView) convertView
					.findViewById(R.id.grid_text);
			// The tag keeps the holder, so a recycled view skips findViewById on later binds.
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// The typeface is created from assets on every bind, including binds of recycled views.
		viewHolder.label.setTypeface(Typeface.createFromAsset(context.getAssets(),fileNames.get(position)));
		return convertView;
	}

	public class ViewHolder {
		TextView label;
	}
}
