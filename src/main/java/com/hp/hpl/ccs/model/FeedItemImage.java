/*
 * Carries one stored image of a feed item, with its address, size, type, bytes, colour flag,
 * caption and credit, between the DAOs and their callers. Every field is a wrapper or reference
 * type that starts as null, so a column that is never set stays null rather than 0. The accessors
 * store and return values with no checks or conversion.
 */
package com.hp.hpl.ccs.model;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * Row of FEED_ITEM_IMAGE: one image of a feed item.
 */
public class FeedItemImage implements Serializable {

	/**
	 * The id stays at 1, so older serialized instances still load after a field is added, with the
	 * new field left null.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Coloration filter value that selects every image; 1 is colour and -1 black and white.
	 */
	public static final int COLORATION_ALL = 0;

	private Long feedItemImageId;
	private Long feedItemId;
	private String imageUrl;
	private Integer imageWidth;
	private Integer imageHeight;
	/**
	 * Stored as given: no setter derives it from imageWidth and imageHeight, so code that changes
	 * either must set it too.
	 */
	private Float aspectRatio;
	private Long imageSize;
	private String imageType;
	/**
	 * Held by reference: getImageData returns this same array, so writing into it changes the
	 * bean.
	 */
	private byte[] imageData;
	private Timestamp createDatetime;
	private Timestamp lastUpdateDatetime;
	/**
	 * Any Integer or null is accepted; nothing here limits it to 1 or -1.
	 */
	private Integer coloration;
	private String imageCaption;
	private String imageCredit;

	public Long getFeedItemImageId() {
		return feedItemImageId;
	}

	public void setFeedItemImageId(Long feedItemImageId) {
		this.feedItemImageId = feedItemImageId;
	}

	public Long getFeedItemId() {
		return feedItemId;
	}

	public void setFeedItemId(Long feedItemId) {
		this.feedItemId = feedItemId;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public Integer getImageWidth() {
		return imageWidth;
	}

	public void setImageWidth(Integer imageWidth) {
		this.imageWidth = imageWidth;
	}

	public Integer getImageHeight() {
		return imageHeight;
	}

	public void setImageHeight(Integer imageHeight) {
		this.imageHeight = imageHeight;
	}

	public Float getAspectRatio() {
		return aspectRatio;
	}

	public void setAspectRatio(Float aspectRatio) {
		this.aspectRatio = aspectRatio;
	}

	public Long getImageSize() {
		return imageSize;
	}

	public void setImageSize(Long imageSize) {
		this.imageSize = imageSize;
	}

	public String getImageType() {
		return imageType;
	}

	public void setImageType(String imageType) {
		this.imageType = imageType;
	}

	public byte[] getImageData() {
		return imageData;
	}

	public void setImageData(byte[] imageData) {
		this.imageData = imageData;
	}

	public Timestamp getCreateDatetime() {
		return createDatetime;
	}

	public void setCreateDatetime(Timestamp createDatetime) {
		this.createDatetime = createDatetime;
	}

	public Timestamp getLastUpdateDatetime() {
		return lastUpdateDatetime;
	}

	public void setLastUpdateDatetime(Timestamp lastUpdateDatetime) {
		this.lastUpdateDatetime = lastUpdateDatetime;
	}

	public Integer getColoration() {
		return coloration;
	}

	public void setColoration(Integer coloration) {
		this.coloration = coloration;
	}

	public String getImageCaption() {
		return imageCaption;
	}

	public void setImageCaption(String imageCaption) {
		this.imageCaption = imageCaption;
	}

	public String getImageCredit() {
		return imageCredit;
	}

	public void setImageCredit(String imageCredit) {
		this.imageCredit = imageCredit;
	}

}
