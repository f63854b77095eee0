/*
 * Carries one article's semantic XML bytes with its resource id and per-article data: title, URL,
 * parsed PageSemantics, item date, feed id, options, character and word counts, and first image.
 * Callers use one of the two constructors and then fill the rest through setters, so anything not
 * set stays null or 0. ReportComponent keeps a list of these and prints them through the short
 * toString here.
 */
package com.hp.hpl.ccs.jobserver.layout.meta;

import com.hp.hpl.ccs.bean.options.MiscOptions;
import com.hp.hpl.pvplatform.pagesem.PageSemantics;

import java.sql.Timestamp;

public class PageSemanticsMeta
{
	private long            resourceId;

	/**
	 * Raw XML passed to the constructors; getBytes and setBytes hand over this same array
	 * reference, so a change a caller makes to the array shows here too.
	 */
	private byte[]          bytes;

	private String          title;

	private String          url;

	/**
	 * Nothing in this class parses bytes into this; it stays null until setPageSemantics is
	 * called.
	 */
	private PageSemantics   pageSemantics;

	private Timestamp       itemDate;

	private long            feedId;

	private MiscOptions     miscOptions;

	/**
	 * Stored as given, like wordCount; this class never counts anything in bytes.
	 */
	private long            charCount;

	private long            wordCount;

	private String          firstImage;
	
	// Deprecated: user id of the local magazine the generated PDF belongs to.
	private long            userIdForMagazine;

	private Timestamp lastUpdateDateTime;

	/**
	 * Leaves title and url null; use the four-argument form or the setters when those are needed.
	 */
	public PageSemanticsMeta(long resourceId, byte[] xmlBytes)
	{
		this.resourceId = resourceId;
		this.bytes = xmlBytes;

	}

	public PageSemanticsMeta(long resourceId, byte[] xmlBytes, String title, String url)
	{
		this.resourceId = resourceId;
		this.bytes = xmlBytes;
		this.title = title;
		this.url = url;
	}

	/**
	 * @deprecated see the userIdForMagazine field comment
	 */
	@Deprecated
	public long getUserIdForMagazine()
	{
		return userIdForMagazine;
	}

	/**
	 * @deprecated see the userIdForMagazine field comment
	 */
	@Deprecated
	public void setUserIdForMagazine(long userIdForMagazine)
	{
		this.userIdForMagazine = userIdForMagazine;
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public Timestamp getItemDate()
	{
		return itemDate;
	}

	public void setItemDate(Timestamp itemDate)
	{
		this.itemDate = itemDate;
	}

	public long getResourceId()
	{
		return resourceId;
	}

	public void setResourceId(long resourceId)
	{
		this.resourceId = resourceId;
	}

	public byte[] getBytes()
	{
		return bytes;
	}

	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public PageSemantics getPageSemantics()
	{
		return pageSemantics;
	}

	public void setPageSemantics(PageSemantics pageSemantics)
	{
		this.pageSemantics = pageSemantics;
	}

	public long getFeedId()
	{
		return feedId;
	}

	public void setFeedId(long feedId)
	{
		this.feedId = feedId;
	}

	public String getFirstImage()
	{
		return firstImage;
	}

	public void setFirstImage(String firstImage)
	{
		this.firstImage = firstImage;
	}

	@Override
	public String toString()
	{
		// Prints only the resource id and leaves out the byte array and every other field, so
		// ReportComponent.toString shows one short entry per article.
		return "PageSemanticsMeta [resourceId=" + resourceId + "]";
	}

	public MiscOptions getMiscOptions()
	{
		return miscOptions;
	}

	public void setMiscOptions(MiscOptions miscOptions)
	{
		this.miscOptions = miscOptions;
	}

	public Timestamp getLastUpdateDateTime() {
		return lastUpdateDateTime;
	}

	public void setLastUpdateDateTime(Timestamp lastUpdateDateTime) {
		this.lastUpdateDateTime = lastUpdateDateTime;
	}
	
	public long getCharCount()
	{
		return charCount;
	}

	public void setCharCount(long charCount)
	{
		this.charCount = charCount;
	}

	public long getWordCount()
	{
		return wordCount;
	}

	public void setWordCount(long wordCount)
	{
		this.wordCount = wordCount;
	}
	
}
