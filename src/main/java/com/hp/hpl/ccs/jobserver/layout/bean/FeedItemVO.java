/*
 * Carries one feed item's id, URL, title, publication time and page-semantics bytes. DocumentVO
 * collects these and treats an item whose page semantics are null as having no usable content,
 * skipping it and logging a warning.
 */
package com.hp.hpl.ccs.jobserver.layout.bean;

import com.hp.hpl.helper.misc.DateHelper;

import java.sql.Timestamp;

public class FeedItemVO {

    /**
     * Boxed, so it stays null until set; the four-argument constructor does not set it.
     */
    private Long feedItemId;
    private String url;
    private String title;
    private Timestamp publishedDate;
    /**
     * The array is stored and handed back by reference, so changes to it through either side are
     * visible to both.
     */
    private byte[] pageSemantics;

    public FeedItemVO() {
    }

    /**
     * Fills everything except the id, which must be set through setFeedItemId.
     */
    public FeedItemVO(String url, String title, Timestamp publishedDate, byte[] pageSemantics) {
        super();
        this.url = url;
        this.title = title;
        this.publishedDate = publishedDate;
        this.pageSemantics = pageSemantics;
    }

    public Long getFeedItemId() {
        return feedItemId;
    }

    public void setFeedItemId(Long feedItemId) {
        this.feedItemId = feedItemId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Timestamp getPublishedDate() {
        return publishedDate;
    }

    public void setPublishedDate(Timestamp publishedDate) {
        this.publishedDate = publishedDate;
    }

    public byte[] getPageSemantics() {
        return pageSemantics;
    }

    public void setPageSemantics(byte[] pageSemantics) {
        this.pageSemantics = pageSemantics;
    }

    /**
     * Formats the publication time with the yyyy-MM-dd HH:mm:ss pattern through DateHelper; the id
     * and page semantics are left out.
     */
    public String toString() {
        return new StringBuffer().append("[FeedItemVO").append(",title->").append(title).append(",url->").append(url).append(",publishedDate->")
                .append(DateHelper.toString(publishedDate, "yyyy-MM-dd HH:mm:ss")).toString();
    }

}
