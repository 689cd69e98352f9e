/*
 * Binds an array of drawable ids to square ImageView items that thumbnail builds and Holder keeps;
 * CutoutAdapter reuses both. Each bind sets the image and a click handler that reports the current
 * position and its drawable id to the listener set through setOnStickerClickListener. Without a
 * listener, taps do nothing.
 */
package com.alvera.cutpastephoto.photocut;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * The bundled stickers, one image an item; a tap hands the sticker's drawable on.
 */
public class StickerAdapter extends RecyclerView.Adapter<StickerAdapter.Holder> {

	public interface OnStickerClickListener {
		void onStickerClick(int position, int resId);
	}

	private final Context context;
	/**
	 * Drawable ids in display order; the array is read as passed, by position.
	 */
	private final int[] stickerIds;
	private OnStickerClickListener listener;

	public StickerAdapter(Context context, int[] stickerIds) {
		this.context = context;
		this.stickerIds = stickerIds;
	}

	public void setOnStickerClickListener(OnStickerClickListener listener) {
		this.listener = listener;
	}

	@Override
	public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new Holder(thumbnail(context));
	}

	@Override
	public void onBindViewHolder(final Holder holder, int position) {
		holder.image.setImageResource(stickerIds[position]);
		holder.image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Read at click time so a moved item reports its current position; NO_POSITION is
				// skipped.
				int pos = holder.getAdapterPosition();
				if (listener != null && pos != RecyclerView.NO_POSITION)
					listener.onStickerClick(pos, stickerIds[pos]);
			}
		});
	}

	@Override
	public int getItemCount() {
		return stickerIds.length;
	}

	/**
	 * A square image item, 70 dp with a 5 dp margin; the cut-out list uses it too.
	 */
	static ImageView thumbnail(Context context) {
		ImageView image = new ImageView(context);
		int size = BitmapUtils.dpToPx(context, 70), margin = BitmapUtils.dpToPx(context, 5);
		// RecyclerView layout params carry the margins the list applies around each item.
		RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(size, size);
		lp.setMargins(margin, margin, margin, margin);
		image.setLayoutParams(lp);
		// FIT_CENTER keeps each image's aspect ratio inside the 70 dp square.
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		return image;
	}

	/**
	 * Holds only the single ImageView that forms the whole item.
	 */
	static class Holder extends RecyclerView.ViewHolder {
		final ImageView image;

		Holder(ImageView image) {
			super(image);
			this.image = image;
		}
	}
}
