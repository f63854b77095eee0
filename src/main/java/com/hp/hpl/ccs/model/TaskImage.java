/*
 * Describes one image picked for a task by its address, pixel size, ratio, byte size and type,
 * with the feed item it came from. Unlike FeedItemImage it carries no image bytes, caption or
 * colour, only metadata, and its accessors store and return values unchanged.
 */
package com.hp.hpl.ccs.model;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * Row of TASK_IMAGE: an image used by a task.
 */
public class TaskImage implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long taskImageId;
	/**
	 * taskId and feedItemId are separate nullable links; nothing here checks that the feed item
	 * belongs to the task.
	 */
	private Long taskId;
	private Long feedItemId;
	private String imageUrl;
	private Integer imageWidth;
	private Integer imageHeight;
	/**
	 * Stored as given, not computed from imageWidth and imageHeight; a caller that resizes the
	 * image must update it as well.
	 */
	private Float imageWHRatio;
	/**
	 * Long, so sizes beyond Integer.MAX_VALUE still fit.
	 */
	private Long imageSize;
	private String imageType;
	private Timestamp createDatetime;
	/**
	 * Nullable, like createDatetime; nothing here sets either timestamp.
	 */
	private Timestamp lastUpdateDatetime;

	public Long getTaskImageId() {
		return taskImageId;
	}

	public void setTaskImageId(Long taskImageId) {
		this.taskImageId = taskImageId;
	}

	public Long getTaskId() {
		return taskId;
	}

	public void setTaskId(Long taskId) {
		this.taskId = taskId;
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

	public Float getImageWHRatio() {
		return imageWHRatio;
	}

	public void setImageWHRatio(Float imageWHRatio) {
		this.imageWHRatio = imageWHRatio;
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

}
