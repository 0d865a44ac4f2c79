/*
 * Holds a fixed width, height and unit; the two-argument form uses unit 0, so AdSize(320, 50) is
 * in pixels while AdSize(320, 50, 1) is in dp.
 */
package com.ralterex.android.sdk.self.entity;

/**
 * An ad's size; unit 1 means dp, anything else pixels.
 */
public class AdSize {

	private final int width;
	private final int height;
	private final int unit;

	public AdSize(int width, int height) {
		this(width, height, 0);
	}

	public AdSize(int width, int height, int unit) {
		this.width = width;
		this.height = height;
		this.unit = unit;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getUnit() {
		return unit;
	}
}
