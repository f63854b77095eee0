/*
 * Immutable pair of pixel dimensions, set once in the constructor and never range-checked.
 */
package com.hp.hpl.ccs.jobserver.layout.helper;

/**
 * Width and height of an image.
 */
public class ImageRectangle {

	private int width;
	private int height;

	public ImageRectangle(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

}
