/*
 * Binds a list of image Uris to square thumbnails built by StickerAdapter.thumbnail and held in
 * its Holder. Each bind decodes the image down to 70 dp and attaches a click handler that reports
 * the tapped position and Uri to the listener set through setOnCutoutClickListener. The list is
 * used as passed, so the view shows changes to it only after a notify call.
 */
package com.alvera.cutpastephoto.photocut;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.List;

/**
 * The saved cut-outs, a thumbnail an item; a tap hands the file's Uri on.
 */
public class CutoutAdapter extends RecyclerView.Adapter<StickerAdapter.Holder> {

	public interface OnCutoutClickListener {
		void onCutoutClick(int position, Uri uri);
	}

	private final Context context;
	private final List<Uri> uris;
	private OnCutoutClickListener listener;

	public CutoutAdapter(Context context, List<Uri> uris) {
		this.context = context;
		this.uris = uris;
	}

	public void setOnCutoutClickListener(OnCutoutClickListener listener) {
		this.listener = listener;
	}

	@Override
	public StickerAdapter.Holder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new StickerAdapter.Holder(StickerAdapter.thumbnail(context));
	}

	@Override
	public void onBindViewHolder(final StickerAdapter.Holder holder, int position) {
		try {
			// Decoding runs on the binding thread on every bind; a file that is not an image
			// yields null and an empty thumbnail, and a read failure only prints its trace.
			holder.image.setImageBitmap(BitmapUtils.loadScaledBitmap(uris.get(position), context,
					BitmapUtils.dpToPx(context, 70)));
		} catch (IOException e) {
			e.printStackTrace();
		}
		holder.image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The position is read at click time rather than captured at bind time, so it
				// stays correct after items move; NO_POSITION during a removal is ignored.
				int pos = holder.getAdapterPosition();
				if (listener != null && pos != RecyclerView.NO_POSITION)
					listener.onCutoutClick(pos, uris.get(pos));
			}
		});
	}

	@Override
	public int getItemCount() {
		return uris.size();
	}
}
