/*
 * Collects what is read out of one page-semantics document; imageList and contents start as empty
 * lists, so a parser can add to them at once. contents has no setter and is filled only through
 * getContents(), while setImageList can replace imageList. An image sits in both lists as the same
 * ImageInfo object, so a change through one list is seen through the other.
 */
package com.hp.hpl.ccs.jobserver.helper;

import java.util.ArrayList;
import java.util.List;

/**
 * What PagesemanticsUtil reads out of a page-semantics document: title, author, date, the
 * contents in document order, the images among them and the text totals. content and
 * pageSemantics carry the stored text node and page-semantics bytes along.
 */
public class PageSemanticsInfo {

	private String title;

	private String author;

	private String articleDate;

	private List<ImageInfo> imageList = new ArrayList<ImageInfo>();

	private List<PageSemanticsContent> contents = new ArrayList<PageSemanticsContent>();

	/**
	 * Both byte arrays are kept as given, not copied.
	 */
	private byte[] content;

	private byte[] pageSemantics;

	/**
	 * The totals are set from outside; nothing here recounts them when contents change.
	 */
	private long totalCharCount;

	private long totalWordCount;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getArticleDate() {
		return articleDate;
	}

	public void setArticleDate(String articleDate) {
		this.articleDate = articleDate;
	}

	public List<ImageInfo> getImageList() {
		return imageList;
	}

	public void setImageList(List<ImageInfo> imageList) {
		this.imageList = imageList;
	}

	public List<PageSemanticsContent> getContents() {
		return contents;
	}

	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	public byte[] getPageSemantics() {
		return pageSemantics;
	}

	public void setPageSemantics(byte[] pageSemantics) {
		this.pageSemantics = pageSemantics;
	}

	public long getTotalCharCount() {
		return totalCharCount;
	}

	public void setTotalCharCount(long totalCharCount) {
		this.totalCharCount = totalCharCount;
	}

	public long getTotalWordCount() {
		return totalWordCount;
	}

	public void setTotalWordCount(long totalWordCount) {
		this.totalWordCount = totalWordCount;
	}
}
