/*
 * Holds one article chosen for a task: the feed item it came from, its title, its content and page
 * semantics as bytes, and a link to the page semantics. The bean only stores values; nothing ties
 * taskArticleId, taskId and feedItemId together or checks them.
 */
package com.hp.hpl.ccs.model;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * Row of TASK_ARTICLE: an article used by a task.
 */
public class TaskArticle implements Serializable {

	/**
	 * Fixed at 1, so older serialized forms stay readable after a field is added.
	 */
	private static final long serialVersionUID = 1L;

	private Long taskArticleId;
	private Long taskId;
	private Long feedItemId;
	private String title;
	/**
	 * content and pagesemantics are kept by reference, so a caller that edits a returned array
	 * edits this bean.
	 */
	private byte[] content;
	private byte[] pagesemantics;
	/**
	 * Set separately from pagesemantics; nothing keeps the URL and the bytes in step.
	 */
	private String pagesemanticsUrl;
	private Timestamp createDatetime;
	private Timestamp lastUpdateDatetime;

	public Long getTaskArticleId() {
		return taskArticleId;
	}

	public void setTaskArticleId(Long taskArticleId) {
		this.taskArticleId = taskArticleId;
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

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	public byte[] getPagesemantics() {
		return pagesemantics;
	}

	public void setPagesemantics(byte[] pagesemantics) {
		this.pagesemantics = pagesemantics;
	}

	public String getPagesemanticsUrl() {
		return pagesemanticsUrl;
	}

	public void setPagesemanticsUrl(String pagesemanticsUrl) {
		this.pagesemanticsUrl = pagesemanticsUrl;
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
