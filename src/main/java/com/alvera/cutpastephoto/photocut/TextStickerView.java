/*
 * Lays itself out from a TextStickerInfo and draws its text centred over a tinted fill.
 * setTextInfo copies size, position, rotation, font, colour, alpha and shadow onto the view and
 * the paint. onDraw reads text and background from the info each frame. getTextInfo copies the
 * view's current position, size and rotation back and returns the same object. The white frame
 * shows until setBorderVisibility(false).
 */
package com.alvera.cutpastephoto.photocut;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;

/**
 * A text sticker: the text of a {@link TextStickerInfo} drawn in its font, colours and shadow
 * over its background, with an optional frame while it is being edited.
 */
public class TextStickerView extends View {
	/**
	 * Held by reference: setTextInfo keeps the caller's object and getTextInfo writes into it.
	 */
	private TextStickerInfo info = new TextStickerInfo();
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint borderPaint = new Paint();
	private boolean borderVisible = true;

	public TextStickerView(Context context) {
		super(context);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(BitmapUtils.dpToPx(context, 2));
		borderPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setTextInfo(TextStickerInfo info) {
		this.info = info;
		ViewGroup.LayoutParams lp = getLayoutParams();
		// Before the view is added it has no params, so new ones are made; existing ones are
		// reused to keep their subclass.
		if (lp == null)
			lp = new ViewGroup.LayoutParams(info.getWidth(), info.getHeight());
		lp.width = info.getWidth();
		lp.height = info.getHeight();
		setLayoutParams(lp);
		setX(info.getX());
		setY(info.getY());
		setRotation(info.getRotation());
		String font = info.getFontName();
		textPaint.setTypeface(font == null || font.isEmpty() ? Typeface.DEFAULT
				: Typeface.createFromAsset(getContext().getAssets(), font));
		textPaint.setColor(info.getTextColor());
		// Applied after setColor, whose alpha it replaces: textAlpha 50 gives 50 * 255 / 100 =
		// 127.
		textPaint.setAlpha(info.getTextAlpha() * 255 / 100);
		if (info.getShadowProgress() > 0)
			textPaint.setShadowLayer(info.getShadowProgress(), 0, 0, info.getShadowColor());
		else
			textPaint.clearShadowLayer();
		// Every new info turns the frame back on, even after it was hidden.
		borderVisible = true;
		invalidate();
	}

	public TextStickerInfo getTextInfo() {
		info.setX(getX());
		info.setY(getY());
		info.setWidth(getLayoutParams().width);
		info.setHeight(getLayoutParams().height);
		info.setRotation(getRotation());
		return info;
	}

	public void setBorderVisibility(boolean visible) {
		borderVisible = visible;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int bg = info.getBgColor();
		// The two alphas multiply: colour alpha 255 and bgAlpha 128 give 128, and bgAlpha 0 leaves
		// the canvas untouched.
		canvas.drawColor(Color.argb(Color.alpha(bg) * info.getBgAlpha() / 255, Color.red(bg),
				Color.green(bg), Color.blue(bg)));
		String text = info.getText() == null ? "" : info.getText();
		// Text starts at a third of the view height; if it is wider than 90% of the width it
		// shrinks in proportion, so a 300 px wide view whose text measures 540 px scales by
		// 270/540, to half the size.
		textPaint.setTextSize(getHeight() / 3f);
		float textWidth = textPaint.measureText(text);
		if (textWidth > getWidth() * 0.9f)
			textPaint.setTextSize(textPaint.getTextSize() * getWidth() * 0.9f / textWidth);
		// Moving the baseline by half of ascent plus descent centres the glyphs vertically on the
		// middle.
		canvas.drawText(text, getWidth() / 2f,
				getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
		if (borderVisible)
			canvas.drawRect(0, 0, getWidth(), getHeight(), borderPaint);
	}
}
