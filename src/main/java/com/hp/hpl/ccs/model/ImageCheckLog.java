/*
 * Records one duplicate-image check for a task: the client and resource it ran for, the sizes
 * before and after, how long it took and free comments. It is a plain serializable bean whose
 * accessors only store and return values, and every field it is not given stays null.
 */
package com.hp.hpl.ccs.model;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * Row of IMAGE_CHECK_LOG: one duplicate image check of a task.
 */
public class ImageCheckLog implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long taskId;
	private String clientId;
	private String resourceId;
	/**
	 * srcSize and dstSize are nullable Integers, so a check that stored no size leaves null rather
	 * than 0.
	 */
	private Integer srcSize;
	private Integer dstSize;
	/**
	 * Nullable Long; its unit is set by whoever fills it, not here.
	 */
	private Long duration;
	private Timestamp createDatetime;
	private String comments;

	public Long getTaskId() {
		return taskId;
	}

	public void setTaskId(Long taskId) {
		this.taskId = taskId;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getResourceId() {
		return resourceId;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	public Integer getSrcSize() {
		return srcSize;
	}

	public void setSrcSize(Integer srcSize) {
		this.srcSize = srcSize;
	}

	public Integer getDstSize() {
		return dstSize;
	}

	public void setDstSize(Integer dstSize) {
		this.dstSize = dstSize;
	}

	public Long getDuration() {
		return duration;
	}

	public void setDuration(Long duration) {
		this.duration = duration;
	}

	public Timestamp getCreateDatetime() {
		return createDatetime;
	}

	public void setCreateDatetime(Timestamp createDatetime) {
		this.createDatetime = createDatetime;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

}
