/*
 * Serializable bean for one FEED_ITEM row. FeedItemServiceImpl fills only the id and feedItemData
 * when it loads items, and it writes charCount, wordCount and imageNodeData back. getTextNode
 * decodes textNodeData on each call.
 */
package com.hp.hpl.ccs.model;

import com.hp.hpl.ccs.helper.ConfigProperties;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;

/**
 * Row of FEED_ITEM: one fetched article with its page-semantics, text and image node data.
 */
public class FeedItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long feedItemId;
	private String feedItemHeadline;
	private String feedItemUrl;
	/**
	 * The stored page bytes; for uncounted rows this is the only field loaded with the id.
	 */
	private byte[] feedItemData;
	private byte[] textNodeData;
	private byte[] imageNodeData;
	private Timestamp publishDatetime;
	private Timestamp lastUpdateDatetime;
	/**
	 * Null means the row has not been counted yet, the state that findUncalculateItems selects.
	 */
	private Long charCount;
	private Long wordCount;
	/**
	 * Left null by the loader shown.
	 */
	private FeedInfo feedInfo;
	private String category;

	public Long getFeedItemId() {
		return feedItemId;
	}

	public void setFeedItemId(Long feedItemId) {
		this.feedItemId = feedItemId;
	}

	public String getFeedItemHeadline() {
		return feedItemHeadline;
	}

	public void setFeedItemHeadline(String feedItemHeadline) {
		this.feedItemHeadline = feedItemHeadline;
	}

	public String getFeedItemUrl() {
		return feedItemUrl;
	}

	public void setFeedItemUrl(String feedItemUrl) {
		this.feedItemUrl = feedItemUrl;
	}

	public byte[] getFeedItemData() {
		return feedItemData;
	}

	public void setFeedItemData(byte[] feedItemData) {
		this.feedItemData = feedItemData;
	}

	public byte[] getTextNodeData() {
		return textNodeData;
	}

	public void setTextNodeData(byte[] textNodeData) {
		this.textNodeData = textNodeData;
	}

	/**
	 * The text node data decoded with ConfigProperties.charset, or null when there is none.
	 */
	public String getTextNode() {
		String textNode = null;
		if (textNodeData != null) {
			try {
				// ConfigProperties.charset is a charset name; an unsupported name prints the stack
				// trace and leaves the result null, so callers cannot tell it apart from missing
				// data.
				textNode = new String(textNodeData, ConfigProperties.charset);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return textNode;
	}

	public byte[] getImageNodeData() {
		return imageNodeData;
	}

	public void setImageNodeData(byte[] imageNodeData) {
		this.imageNodeData = imageNodeData;
	}

	public Timestamp getPublishDatetime() {
		return publishDatetime;
	}

	public void setPublishDatetime(Timestamp publishDatetime) {
		this.publishDatetime = publishDatetime;
	}

	public Timestamp getLastUpdateDatetime() {
		return lastUpdateDatetime;
	}

	public void setLastUpdateDatetime(Timestamp lastUpdateDatetime) {
		this.lastUpdateDatetime = lastUpdateDatetime;
	}

	public Long getCharCount() {
		return charCount;
	}

	public void setCharCount(Long charCount) {
		this.charCount = charCount;
	}

	public Long getWordCount() {
		return wordCount;
	}

	public void setWordCount(Long wordCount) {
		this.wordCount = wordCount;
	}

	public FeedInfo getFeedInfo() {
		return feedInfo;
	}

	public void setFeedInfo(FeedInfo feedInfo) {
		this.feedInfo = feedInfo;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

}
