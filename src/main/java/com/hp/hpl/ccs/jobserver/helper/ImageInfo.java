/*
 * Holds one page image's bytes, its measured properties and the texts that go with it, all set
 * through the setters. ImageHelper.adjustWidthNHeight derives width, height, suffix, size and
 * ratio from data, so those fields agree with the bytes only after data is set and that call has
 * run. Without equals or hashCode, lookups in lists and maps match only the very same object.
 */
package com.hp.hpl.ccs.jobserver.helper;

/**
 * One image of a page: its bytes, size and the text that goes with it. Instances are compared by
 * identity, as the same object is shared between a page's image list and its contents.
 */
public class ImageInfo {

	/**
	 * Stored and returned as the same array, so a change to the array by any holder shows here.
	 */
	private byte[] data;

	/**
	 * In pixels; 0 until set, and with height 0 adjustWidthNHeight sets ratio to 0.
	 */
	private int width;

	private int height;

	// the alt text before the delimiter: the original image address
	private String alt;

	private String caption;

	private String credit;

	private String src;

	// the image format, "jpg", "png", ...
	private String suffix;

	// number of bytes of data
	private long size;

	// width / height
	private double ratio;

	// 1 floating figure, 2 inline figure
	private int imageType;

	// "required", "optional" or ""
	private String floatingImageType;

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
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

	public String getAlt() {
		return alt;
	}

	public void setAlt(String alt) {
		this.alt = alt;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getCredit() {
		return credit;
	}

	public void setCredit(String credit) {
		this.credit = credit;
	}

	public String getSrc() {
		return src;
	}

	public void setSrc(String src) {
		this.src = src;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public double getRatio() {
		return ratio;
	}

	public void setRatio(double ratio) {
		this.ratio = ratio;
	}

	public int getImageType() {
		return imageType;
	}

	public void setImageType(int imageType) {
		this.imageType = imageType;
	}

	public String getFloatingImageType() {
		return floatingImageType;
	}

	public void setFloatingImageType(String floatingImageType) {
		this.floatingImageType = floatingImageType;
	}
}
