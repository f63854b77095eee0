/*
 * Records one text-similarity run for a client and resource: the feed items compared, the score
 * data, its creation time and duration, as a plain serializable bean.
 */
package com.hp.hpl.ccs.model;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * Row of TEXT_SIMILARITY_LOG: one text similarity calculation of a task.
 */
public class TextSimilarityLog implements Serializable {

	private static final long serialVersionUID = 1L;

	private String clientId;
	private String resourceId;
	/**
	 * A single String holding the list; how the ids are separated is decided by the code that
	 * writes it.
	 */
	private String feedItemIdList;
	/**
	 * Bytes kept by reference, so the format of the scores belongs to the writer and the reader.
	 */
	private byte[] score;
	private Timestamp createDatetime;
	private Long duration;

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

	public String getFeedItemIdList() {
		return feedItemIdList;
	}

	public void setFeedItemIdList(String feedItemIdList) {
		this.feedItemIdList = feedItemIdList;
	}

	public byte[] getScore() {
		return score;
	}

	public void setScore(byte[] score) {
		this.score = score;
	}

	public Timestamp getCreateDatetime() {
		return createDatetime;
	}

	public void setCreateDatetime(Timestamp createDatetime) {
		this.createDatetime = createDatetime;
	}

	public Long getDuration() {
		return duration;
	}

	public void setDuration(Long duration) {
		this.duration = duration;
	}

}
