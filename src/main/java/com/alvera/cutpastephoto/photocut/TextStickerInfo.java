/*
 * Plain holder of a text sticker's position, size, rotation, text, font and colours, with a getter
 * and setter for each and no checks. TextStickerView reads it in setTextInfo and onDraw and writes
 * the geometry back in getTextInfo.
 */
package com.alvera.cutpastephoto.photocut;

/**
 * The values of a text sticker that the text editor round-trips.
 */
public class TextStickerInfo {
	/**
	 * Left and top as View x and y, in the parent's pixels.
	 */
	private float x;
	private float y;
	/**
	 * Layout width and height in pixels; onDraw sizes the text from them.
	 */
	private int width;
	private int height;
	private String text;
	private String fontName;
	/**
	 * Full ARGB colour whose own alpha is replaced by textAlpha when applied.
	 */
	private int textColor;
	/**
	 * Percent, 0 to 100: the view applies it as textAlpha * 255 / 100, so 50 gives 127.
	 */
	private int textAlpha;
	private int shadowColor;
	/**
	 * Shadow radius in pixels; 0 or less draws no shadow.
	 */
	private int shadowProgress;
	/**
	 * Its alpha is scaled by bgAlpha / 255 when the background is filled.
	 */
	private int bgColor;
	private String bgDrawable;
	/**
	 * Ranges 0 to 255: 128 on an opaque colour fills at alpha 128.
	 */
	private int bgAlpha;
	/**
	 * Degrees, as in View rotation.
	 */
	private float rotation;

	public float getX() {
		return x;
	}

	public void setX(float x) {
		this.x = x;
	}

	public float getY() {
		return y;
	}

	public void setY(float y) {
		this.y = y;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getFontName() {
		return fontName;
	}

	public void setFontName(String fontName) {
		this.fontName = fontName;
	}

	public int getTextColor() {
		return textColor;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	public int getTextAlpha() {
		return textAlpha;
	}

	public void setTextAlpha(int textAlpha) {
		this.textAlpha = textAlpha;
	}

	public int getShadowColor() {
		return shadowColor;
	}

	public void setShadowColor(int shadowColor) {
		this.shadowColor = shadowColor;
	}

	public int getShadowProgress() {
		return shadowProgress;
	}

	public void setShadowProgress(int shadowProgress) {
		this.shadowProgress = shadowProgress;
	}

	public int getBgColor() {
		return bgColor;
	}

	public void setBgColor(int bgColor) {
		this.bgColor = bgColor;
	}

	public String getBgDrawable() {
		return bgDrawable;
	}

	public void setBgDrawable(String bgDrawable) {
		this.bgDrawable = bgDrawable;
	}

	public int getBgAlpha() {
		return bgAlpha;
	}

	public void setBgAlpha(int bgAlpha) {
		this.bgAlpha = bgAlpha;
	}

	public float getRotation() {
		return rotation;
	}

	public void setRotation(float rotation) {
		this.rotation = rotation;
	}
}
