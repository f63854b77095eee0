/*
 * Serializable bean of nullable boxed values, strings, a timestamp and raw byte arrays, with three
 * constants for the step type.
 */
package com.hp.hpl.ccs.model;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * Row of ARTICLE_SELECTION_STEP: one step of the article selection of a task.
 */
public class ArticleSelectionStep implements Serializable {

	/**
	 * Fixed at 1; a change in the fields that breaks serialization needs a new value here.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Values meant for stepType; the setter accepts any Integer, null included.
	 */
	public static final int STEP_TYPE_INFO = 1;
	public static final int STEP_TYPE_ARTICLE_CONTENT = 2;
	public static final int STEP_TYPE_ARTICLE_IMAGE = 3;

	/**
	 * Boxed, so a step read without a type holds null rather than 0.
	 */
	private Integer stepType;
	private String publication;
	private String clientId;
	private String resourceId;
	private Timestamp createDatetime;
	/**
	 * Null when no duration was recorded; the bean does not fix a unit.
	 */
	private Long duration;
	/**
	 * All byte array fields are kept and returned by reference, so a caller that changes a
	 * returned array changes the bean.
	 */
	private byte[] score;
	private byte[] stepComments;
	private byte[] articleFilter;
	private byte[] parameters;
	private byte[] articleIn;
	private byte[] articleOut;
	private String zipUrl;
	/**
	 * Stored as raw bytes; the bean does not parse the id list.
	 */
	private byte[] feedItemIdList;

	public Integer getStepType() {
		return stepType;
	}

	public void setStepType(Integer stepType) {
		this.stepType = stepType;
	}

	public String getPublication() {
		return publication;
	}

	public void setPublication(String publication) {
		this.publication = publication;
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

	public byte[] getScore() {
		return score;
	}

	public void setScore(byte[] score) {
		this.score = score;
	}

	public byte[] getStepComments() {
		return stepComments;
	}

	public void setStepComments(byte[] stepComments) {
		this.stepComments = stepComments;
	}

	public byte[] getArticleFilter() {
		return articleFilter;
	}

	public void setArticleFilter(byte[] articleFilter) {
		this.articleFilter = articleFilter;
	}

	public byte[] getParameters() {
		return parameters;
	}

	public void setParameters(byte[] parameters) {
		this.parameters = parameters;
	}

	public byte[] getArticleIn() {
		return articleIn;
	}

	public void setArticleIn(byte[] articleIn) {
		this.articleIn = articleIn;
	}

	public byte[] getArticleOut() {
		return articleOut;
	}

	public void setArticleOut(byte[] articleOut) {
		this.articleOut = articleOut;
	}

	public String getZipUrl() {
		return zipUrl;
	}

	public void setZipUrl(String zipUrl) {
		this.zipUrl = zipUrl;
	}

	public byte[] getFeedItemIdList() {
		return feedItemIdList;
	}

	public void setFeedItemIdList(byte[] feedItemIdList) {
		this.feedItemIdList = feedItemIdList;
	}

}
